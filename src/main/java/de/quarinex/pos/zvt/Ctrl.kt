/*
 * Control field of an APDU; rahme writes klasse then befehl as single bytes.
 */
package de.quarinex.pos.zvt

data class Ctrl(val klasse: Int, val befehl: Int)
