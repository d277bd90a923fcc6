package de.quarinex.pos.zvt

/** Ein extrahiertes ZVT-Apdu plus den ungelesenen Puffer-Rest. */
data class Gelesen(val ctrl: Ctrl, val daten: ByteArray, val rest: ByteArray)
