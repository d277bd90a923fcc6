/*
 * Result codes as compile-time Int constants, usable directly in when branches.
 */
package de.quarinex.pos.zvt

/**
 * ZVT-Ergebniscodes.
 */
object Ergebnis {
	const val ERFOLG = 0x00
	const val ABGELEHNT = 0x05
	const val ABGEBROCHEN = 0x6C
}
