package de.quarinex.pos.zvt

/** Gelesene BER-Länge und die Position direkt hinter dem Längenfeld. */
data class BerLaenge(val laenge: Int, val weiter: Int)
