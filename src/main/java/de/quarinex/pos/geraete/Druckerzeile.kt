package de.quarinex.pos.geraete

/** Eine Zeile der Druckersuche: [bezeichnung] steht in der Liste, [ziel] wird als Drucker eingetragen. */
data class Druckerzeile(val bezeichnung: String, val ziel: String)
