package de.quarinex.pos.geraete

/** Eine Zeile der Betriebswerte: Beschriftung und Kennung. */
data class Betriebszeile(val beschriftung: String, val kennung: String)
