package de.quarinex.pos.zvt

/** 978 = EUR. */
val WAEHRUNG_EUR = byteArrayOf(0x09, 0x78.toByte())

/**
 * BCD mit fuehrenden Nullen auf feste Bytezahl.
 */
fun ziffernZuBcd(ziffern: String, bytes: Int): ByteArray {
	require(ziffern.all { it in '0'..'9' }) { "keine Ziffer in der BCD-Eingabe: \"$ziffern\"" }
	require(ziffern.length <= bytes * 2) { "\"$ziffern\" passt nicht in $bytes BCD-Bytes" }
	// Example: "123" in 2 bytes is padded to "0123" and becomes 01 23.
	val voll = ziffern.padStart(bytes * 2, '0')
	return ByteArray(bytes) { i -> (((voll[2 * i] - '0') shl 4) or (voll[2 * i + 1] - '0')).toByte() }
}

fun bcdZuZiffern(bytes: ByteArray): String = buildString {
	for (b in bytes) {
		// ushr and the mask keep only the high nibble, even for negative bytes.
		append((b.toInt() ushr 4) and 0xF)
		append(b.toInt() and 0xF)
	}
}

/** Nichtnegative Zahl als BCD auf feste Bytezahl. */
fun zahlZuBcd(wert: Long, bytes: Int): ByteArray {
	// A negative value would bring a '-' into the digit check.
	require(wert >= 0) { "ungueltiger BCD-Wert: $wert" }
	return ziffernZuBcd(wert.toString(), bytes)
}

/**
 * Digits too long for a Long give 0.
 */
fun bcdZuZahl(bytes: ByteArray): Long = bcdZuZiffern(bytes).toLongOrNull() ?: 0L

/** Betrag in Cent als 6 BCD-Bytes. */
fun betragZuBcd(cent: Long): ByteArray = zahlZuBcd(cent, 6)
fun bcdZuBetrag(bytes: ByteArray): Long = bcdZuZahl(bytes)

fun berLaenge(n: Int): ByteArray = when {
	n < 0x80 -> byteArrayOf(n.toByte())
	// 0x81 is followed by one length byte, 0x82 by two high-first bytes, e.g. 200 gives 81 C8.
	n <= 0xFF -> byteArrayOf(0x81.toByte(), n.toByte())
	else -> byteArrayOf(0x82.toByte(), ((n shr 8) and 0xFF).toByte(), (n and 0xFF).toByte())
}

/** BER-Längenfeld ab [ab]. `null` bei ungueltiger Form oder Lesen über das Pufferende. */
fun liesBerLaenge(puffer: ByteArray, ab: Int): BerLaenge? {
	if (ab !in puffer.indices) return null
	val erstes = puffer[ab].toInt() and 0xFF
	if (erstes < 0x80) return BerLaenge(erstes, ab + 1)
	val folge = erstes and 0x7F
	// The bare 0x80 form and more than three length bytes are rejected.
	if (folge == 0 || folge > 3) return null
	if (ab + 1 + folge > puffer.size) return null
	var laenge = 0
	// Big-endian, unlike the APDU length in rahme.
	for (i in 0 until folge) laenge = (laenge shl 8) or (puffer[ab + 1 + i].toInt() and 0xFF)
	return BerLaenge(laenge, ab + 1 + folge)
}

fun tlv(tag: Int, wert: ByteArray): ByteArray {
	// Tags up to 0xFF take one byte, larger tags two bytes with the high byte first.
	val kopf = if (tag <= 0xFF) byteArrayOf(tag.toByte())
	else byteArrayOf(((tag shr 8) and 0xFF).toByte(), (tag and 0xFF).toByte())
	return kopf + berLaenge(wert.size) + wert
}

/**
 * Flache TLV-Zerlegung mit ein- oder zweibytigen Tags. Sobald die Struktur nicht
 * mehr aufgeht, endet die Zerlegung; die bis dahin gelesenen Eintraege bleiben.
 */
fun zerlegeTlv(puffer: ByteArray): List<Tlv> {
	val erg = mutableListOf<Tlv>()
	var i = 0
	while (i < puffer.size) {
		val erste = puffer[i].toInt() and 0xFF
		var tag = erste
		i++
		if ((erste and 0x1F) == 0x1F) {
			if (i >= puffer.size) break
			tag = (tag shl 8) or (puffer[i].toInt() and 0xFF)
			i++
		}
		val laenge = liesBerLaenge(puffer, i) ?: break
		i = laenge.weiter
		// A value running past the end stops the loop; entries read before it are kept.
		if (i + laenge.laenge > puffer.size) break
		erg += Tlv(tag, puffer.copyOfRange(i, i + laenge.laenge))
		i += laenge.laenge
	}
	return erg
}
