package de.quarinex.pos.bruecke

/**
 * Ein bei der Suche gefundener Netzwerkdrucker: [anzeige] steht im Fenster, [adresse] und [port]
 * beschreiben, wo er erreichbar ist, [ziel] ist der Eintrag, unter dem er gewählt wird.
 */
data class Druckerfund(
    val anzeige: String,
    val adresse: String,
    val port: Int,
    val ziel: String,
)
