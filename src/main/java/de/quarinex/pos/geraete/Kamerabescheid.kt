package de.quarinex.pos.geraete

/** Ergebnis einer Kamera-Anfrage der Webseite. */
sealed interface Kamerabescheid {
    /** Keine Kamera erbeten: die Anfrage wird abgelehnt. */
    data object Ablehnen : Kamerabescheid

    /** Kamera erbeten, aber vom Gerät noch nicht erlaubt: erst fragen lassen. */
    data object ErstFragen : Kamerabescheid

    /** Die aufgeführten Mittel werden gewährt. */
    data class Gewaehren(val mittel: List<String>) : Kamerabescheid
}
