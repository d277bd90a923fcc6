/*
 * Named control fields; being data-class values, they compare equal to any Ctrl parsed with the
 * same two bytes.
 */
package de.quarinex.pos.zvt

object Ctrls {
	val REGISTRIERUNG = Ctrl(0x06, 0x00)
	val AUTORISIERUNG = Ctrl(0x06, 0x01)
	val ABBRUCH = Ctrl(0x06, 0xB0)
	val ABSCHLUSS = Ctrl(0x06, 0x0F)
	val STATUS_INFORMATION = Ctrl(0x04, 0x0F)
	val ZWISCHENSTATUS = Ctrl(0x04, 0xFF)
}
