package de.quarinex.pos.zvt

/** Ein TLV-Feld: Tag plus Wert. */
data class Tlv(val tag: Int, val wert: ByteArray)
