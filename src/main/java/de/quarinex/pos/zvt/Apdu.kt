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

/** Quittung (ACK, 80 00 00). */
val ACK = byteArrayOf(0x80.toByte(), 0x00, 0x00)

/**
 * Only the first three bytes are checked, so a longer buffer starting with ACK also counts.
 */
fun istAck(puffer: ByteArray): Boolean =
	puffer.size >= 3 && puffer[0] == 0x80.toByte() && puffer[1] == 0x00.toByte() && puffer[2] == 0x00.toByte()

fun rahme(ctrl: Ctrl, daten: ByteArray = ByteArray(0)): ByteArray {
	// Lengths below 0xFF fit in one byte. 0xFF marks two little-endian length bytes, e.g. 300
	// bytes gives FF 2C 01.
	val kopf = if (daten.size < 0xFF) byteArrayOf(ctrl.klasse.toByte(), ctrl.befehl.toByte(), daten.size.toByte())
	else byteArrayOf(ctrl.klasse.toByte(), ctrl.befehl.toByte(), 0xFF.toByte(),
		(daten.size and 0xFF).toByte(), ((daten.size shr 8) and 0xFF).toByte())
	return kopf + daten
}

/**
 * Liest das erste komplette APDU aus einem Lesepuffer. `null`, solange noch Bytes
 * fehlen – das Zusammensetzen der Pakete bleibt dem Aufrufer.
 */
fun liesApdu(puffer: ByteArray): Gelesen? {
	if (puffer.size < 3) return null
	val ctrl = Ctrl(puffer[0].toInt() and 0xFF, puffer[1].toInt() and 0xFF)
	var laenge = puffer[2].toInt() and 0xFF
	var kopf = 3
	if (laenge == 0xFF) {
		if (puffer.size < 5) return null
		// The low byte comes first, matching rahme.
		laenge = (puffer[3].toInt() and 0xFF) or ((puffer[4].toInt() and 0xFF) shl 8)
		kopf = 5
	}
	val ende = kopf + laenge
	if (puffer.size < ende) return null
	// rest holds the bytes after this APDU for the caller's next read.
	return Gelesen(ctrl, puffer.copyOfRange(kopf, ende), puffer.copyOfRange(ende, puffer.size))
}

/** Zerlegt ein genau auf ein APDU geschnittenes Byte-Array. */
fun zerlegeApdu(puffer: ByteArray): Apdu {
	val gelesen = liesApdu(puffer) ?: throw IllegalArgumentException("unvollstaendiges ZVT-APDU")
	// A buffer that holds more than one APDU is rejected.
	require(gelesen.rest.isEmpty()) { "Bytes hinter dem ZVT-APDU" }
	return Apdu(gelesen.ctrl, gelesen.daten)
}
