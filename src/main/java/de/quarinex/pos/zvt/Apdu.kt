package de.quarinex.pos.zvt

/**
 * Ein ZVT-APDU: Kontrollfeld und Daten.
 */
data class Apdu(val ctrl: Ctrl, val daten: ByteArray) {
	/**
	 * A data class compares ByteArray by reference, so daten is compared by content here.
	 */
	override fun equals(other: Any?): Boolean = other is Apdu && ctrl == other.ctrl && daten.contentEquals(other.daten)
	/**
	 * The hash uses the content, so it stays consistent with equals.
	 */
	override fun hashCode(): Int = 31 * ctrl.hashCode() + daten.contentHashCode()
}
