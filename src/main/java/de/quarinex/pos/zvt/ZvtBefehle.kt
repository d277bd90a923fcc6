package de.quarinex.pos.zvt

/**
 * ZVT-Befehle bauen und Status-Informationen des PT zerlegen.
 */

/** Standard-Konfigurationsbyte der Registrierung. */
const val STANDARD_CONFIG_BYTE = 0xB8

/** Kartentyp-Codes (BMP 0x8A) und ihre Marken. */
val KARTENMARKEN: Map<Int, String> = mapOf(
    5 to "girocard",
    6 to "Mastercard",
    7 to "Visa",
    10 to "Maestro",
)

/** Registrierung: Passwort (3 Byte BCD), Konfigurationsbyte und Währung. */
fun baueRegistrierung(
    passwort: Int = 0,
    config: Int = STANDARD_CONFIG_BYTE,
    waehrung: ByteArray = WAEHRUNG_EUR,
): ByteArray = rahme(
    Ctrls.REGISTRIERUNG,
    ziffernZuBcd(passwort.toString(), 3) + byteArrayOf(config.toByte()) + waehrung,
)

/**
 * Autorisierung über [betragCent] in [waehrung]; [zahlungsart] wird nur
 * mitgeschickt, wenn gesetzt (BMP 0x19).
 */
fun baueAutorisierung(
    betragCent: Long,
    waehrung: ByteArray = WAEHRUNG_EUR,
    zahlungsart: Int? = null,
): ByteArray {
    var felder = byteArrayOf(0x04) + betragZuBcd(betragCent) +
        byteArrayOf(0x49) + waehrung
    // Only the low byte of zahlungsart is sent.
    if (zahlungsart != null) felder += byteArrayOf(0x19, (zahlungsart and 0xFF).toByte())
    return rahme(Ctrls.AUTORISIERUNG, felder)
}

/** Abbruch der laufenden Operation. */
fun baueAbbruch(): ByteArray = rahme(Ctrls.ABBRUCH)

/** Status-Information senden (Receipt/Fehler). */
fun baueStatusInformation(f: Statusfelder): ByteArray {
    var felder = byteArrayOf(0x27, (f.ergebnisCode and 0xFF).toByte())
    f.betragCent?.let { felder += byteArrayOf(0x04) + betragZuBcd(it) }
    f.traceNummer?.let { felder += byteArrayOf(0x0B) + ziffernZuBcd(it, 3) }
    f.terminalId?.let { felder += byteArrayOf(0x29) + ziffernZuBcd(it, 4) }
    // 0x8A lies outside the Byte range, so unlike the smaller tags it needs toByte().
    f.kartenTypCode?.let { felder += byteArrayOf(0x8A.toByte(), (it and 0xFF).toByte()) }
    f.belegtext?.let { text ->
        val tlv = tlv(TLV_TEXT_TAG, text.toByteArray(Charsets.ISO_8859_1))
        // BMP 0x06 is followed by the length of the TLV container and then the container itself.
        felder += byteArrayOf(0x06) + berLaenge(tlv.size) + tlv
    }
    return rahme(Ctrls.STATUS_INFORMATION, felder)
}

/** Zwischenstatus mit einem Statusbyte. */
fun baueZwischenstatus(statusByte: Int): ByteArray =
    rahme(Ctrls.ZWISCHENSTATUS, byteArrayOf((statusByte and 0xFF).toByte()))

/** Abschluss der Transaktion melden. */
fun baueAbschluss(): ByteArray = rahme(Ctrls.ABSCHLUSS)

/** Bytes als ISO-8859-1-Text, ohne abschließende Nullbytes und umgebenden Leerraum. */
private fun alsText(bytes: ByteArray): String =
    bytes.toString(Charsets.ISO_8859_1).trimEnd('\u0000').trim()

private fun alsHexGross(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }.uppercase()

private const val TLV_AID_TAG = 0x43
private const val TLV_TEXT_TAG = 0x07
private const val TLV_UMSATZ_TAG = 0x60

/** Feste Feldbreiten (in Bytes) je BMP. */
private val BMP_FESTE_BREITE: Map<Int, Int> = mapOf(
    4 to 6,
    11 to 3,
    12 to 3,
    13 to 2,
    14 to 2,
    23 to 2,
    25 to 1,
    39 to 1,
    41 to 4,
    42 to 15,
    59 to 8,
    73 to 2,
    135 to 2,
    136 to 3,
    138 to 1,
)

/** BMPs mit zweistelliger Längenangabe. */
private val BMP_LLVAR: Set<Int> = setOf(34, 35, 45, 139)

/** BMPs mit dreistelliger Längenangabe. */
private val BMP_LLLVAR: Set<Int> = setOf(36, 60)

/** LLVAR/LLLVAR-Länge lesen: [ziffern] Bytes der Form 0xFn, je eine Dezimalziffer. */
private fun liesVarLaenge(daten: ByteArray, ab: Int, ziffern: Int): BerLaenge? {
    val weiter = ab + ziffern
    if (weiter > daten.size) return null
    var laenge = 0
    for (j in 0 until ziffern) {
        val b = daten[ab + j].toInt() and 0xFF
        // Each length byte must carry 0xF in its high nibble. For example, F1 F5 gives 15, and any
        // other high nibble makes the length unreadable.
        if ((b and 0xF0) != 0xF0) return null
        laenge = laenge * 10 + (b and 0x0F)
    }
    return BerLaenge(laenge, weiter)
}

/**
 * Status-Information des PT zerlegen.
 *
 * Unbekannte oder fehlerhafte Bytes beenden das Zerlegen; was bis dahin
 * zerlegt werden konnte, wird gemeldet. Der ungeparste Rest steht in
 * [StatusInformation.unzerlegteBytes].
 */
fun zerlegeStatusInformation(daten: ByteArray): StatusInformation {
    val felder = mutableMapOf<Int, ByteArray>()
    val texte = mutableListOf<String>()
    var aid: String? = null
    var pos = 0

    outer@ while (pos < daten.size) {
        val nr = daten[pos].toInt() and 0xFF
        if (nr == 0x06) {
            if (pos + 1 >= daten.size) break
            val longLen = liesBerLaenge(daten, pos + 1) ?: break
            // Check the end of the block before copying, since copyOfRange would throw past the
            // array end. A truncated block stops the parse, and pos still points at 0x06.
            if (longLen.weiter + longLen.laenge > daten.size) break
            val tlvDaten = daten.copyOfRange(longLen.weiter, longLen.weiter + longLen.laenge)
            // pos moves past the whole TLV block first, so whatever the inner TLV parsing yields
            // never shifts the outer position.
            pos = longLen.weiter + longLen.laenge
            for (tlv in zerlegeTlv(tlvDaten)) {
                if (tlv.tag == TLV_TEXT_TAG) texte.add(alsText(tlv.wert))
                // Die AID (0x43) steckt im Umsatz-TLV (0x60).
                else if (tlv.tag == TLV_UMSATZ_TAG) {
                    for (inner in zerlegeTlv(tlv.wert)) {
                        // Only the first AID found is kept; later ones are ignored.
                        if (inner.tag == TLV_AID_TAG && aid == null) aid = alsHexGross(inner.wert)
                    }
                }
            }
            continue
        }
        val fest = BMP_FESTE_BREITE[nr]
        if (fest != null) {
            // A field cut short by the end of the data stops the parse without advancing pos, so
            // the BMP byte counts as remaining.
            if (pos + 1 + fest > daten.size) break
            // A BMP that occurs twice keeps its last value.
            felder[nr] = daten.copyOfRange(pos + 1, pos + 1 + fest)
            pos += 1 + fest
            continue
        }
        val ziffern = when (nr) {
            in BMP_LLVAR -> 2
            in BMP_LLLVAR -> 3
            else -> 0
        }
        if (ziffern > 0) {
            val v = liesVarLaenge(daten, pos + 1, ziffern) ?: break
            if (v.weiter + v.laenge > daten.size) break
            felder[nr] = daten.copyOfRange(v.weiter, v.weiter + v.laenge)
            pos = v.weiter + v.laenge
            continue
        }
        // Unbekanntes BMP: Struktur ist nicht rekonstruierbar – abbrechen.
        break@outer
    }

    // Without BMP 0x27 the result code becomes 0xFF, so erfolg is false.
    val ergebnisCode = felder[0x27]?.firstOrNull()?.toInt()?.and(0xFF) ?: 0xFF
    // Kartenname: bevorzugt der Freitext aus 139 (z. B. "girocard"); bei leerem
    // 139 aus dem Kartentyp-Code (0x8A).
    var karte = felder[139]?.let { alsText(it) }?.takeIf { it.isNotEmpty() }
    val typCode = felder[0x8A]?.firstOrNull()?.toInt()?.and(0xFF)
    if (karte == null && typCode != null) {
        // An unlisted type code gives a fallback name, e.g. code 3 becomes "typ-03".
        karte = KARTENMARKEN[typCode] ?: "typ-%02x".format(typCode)
    }

    // Text from BMP 60 comes before the TLV texts.
    val alleTexte = listOfNotNull(felder[60]?.let { alsText(it) }) + texte
    // With no non-empty text this is null, so belegtext is null rather than an empty string.
    val text = alleTexte.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }

    return StatusInformation(
        ergebnisCode = ergebnisCode,
        erfolg = ergebnisCode == Ergebnis.ERFOLG,
        beleg = Zahlungsbeleg(
            kartenmarke = karte,
            traceNummer = felder[0x0B]?.let { bcdZuZiffern(it) },
            terminalId = felder[0x29]?.let { bcdZuZiffern(it) },
            aid = aid,
            belegtext = text?.joinToString("\n"),
            betragCent = felder[0x04]?.let { bcdZuBetrag(it) },
        ),
        unzerlegteBytes = daten.size - pos,
    )
}
