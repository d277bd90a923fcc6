/*
 * Checks ZVT framing, BCD and BER length coding, TLV and status-information parsing, and whole
 * payments against a scripted terminal on a loopback socket. Each payment test starts zahleGegen,
 * whose daemon thread accepts one connection, acknowledges the registration, counts the
 * authorization and then writes its scripted answers. The thread reads incoming frames through
 * warteAuf. The payment runs on the test thread, and the terminal thread is joined afterwards.
 */
package de.quarinex.pos.zvt

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ZvtTest {

    @Test
    fun rahmtUndLiestKurzeUndLangeApdus() {
        val kurz = rahme(Ctrls.AUTORISIERUNG, byteArrayOf(1, 2))
        // Control bytes 06 01, then a one-byte length of 2, then the data.
        assertArrayEquals(byteArrayOf(6, 1, 2, 1, 2), kurz)
        val lang = rahme(Ctrls.STATUS_INFORMATION, ByteArray(300) { it.toByte() })
        // 300 data bytes need the 0xFF marker followed by a two-byte length, low byte first: 300 =
        // 0x012C gives 2C 01.
        assertArrayEquals(byteArrayOf(4, 0x0F, -1, 0x2C, 0x01), lang.copyOf(5))
        assertEquals(Apdu(Ctrls.STATUS_INFORMATION, ByteArray(300) { it.toByte() }), zerlegeApdu(lang))
        // liesApdu returns one frame and keeps the bytes after it as the rest.
        assertArrayEquals(ACK, liesApdu(kurz + ACK)!!.rest)
        // A partial header, partial data, an incomplete long length, or 304 of the 305 bytes each
        // give null, meaning more bytes are needed.
        for (stueck in listOf(kurz.copyOf(2), kurz.copyOf(4), lang.copyOf(4), lang.copyOf(304))) assertNull(liesApdu(stueck))
        // zerlegeApdu refuses input with bytes left over after one frame.
        assertThrows(IllegalArgumentException::class.java) { zerlegeApdu(kurz + ACK) }
    }

    @Test
    fun bcdUndBerLaengen() {
        // Packed BCD with two digits per byte, right-aligned in six bytes.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 0x12, 0x34), betragZuBcd(1234))
        assertEquals(1234L, bcdZuBetrag(betragZuBcd(1234)))
        // Three digits are left-padded to the four that fit in two bytes; five digits do not fit.
        assertEquals("0123", bcdZuZiffern(ziffernZuBcd("123", 2)))
        assertThrows(IllegalArgumentException::class.java) { ziffernZuBcd("12345", 2) }
        assertThrows(IllegalArgumentException::class.java) { zahlZuBcd(-1, 2) }
        assertArrayEquals(byteArrayOf(0x7F), berLaenge(127))
        // Lengths below 128 take one byte. 200 takes the marker 0x81 plus one byte.
        assertArrayEquals(byteArrayOf(0x81.toByte(), 0xC8.toByte()), berLaenge(200))
        // 300 needs 0x82 and two bytes, so three bytes are consumed in total.
        assertEquals(BerLaenge(300, 3), liesBerLaenge(berLaenge(300), 0))
        // A marker with no following bytes, or with too few, gives null.
        assertNull(liesBerLaenge(byteArrayOf(0x80.toByte()), 0))
        assertNull(liesBerLaenge(byteArrayOf(0x82.toByte(), 1), 0))
    }

    @Test
    fun tlvMitZweibytigemTagEndetAmAbgeschnittenenRest() {
        // Tag 0x1F10 takes two bytes. The last field claims 5 bytes but carries 1, so parsing
        // stops and keeps the two complete fields.
        val felder = zerlegeTlv(tlv(0x1F10, byteArrayOf(7)) + tlv(0x07, "Hallo".toByteArray()) + byteArrayOf(0x07, 0x05, 0x41))
        assertEquals(listOf(0x1F10, 0x07), felder.map { it.tag })
        assertArrayEquals("Hallo".toByteArray(), felder[1].wert)
    }

    @Test
    fun zerlegtDieStatusInformation() {
        val einfach = zerlegeStatusInformation(zerlegeApdu(baueStatusInformation(Statusfelder(0, 1234, "000042", "52500001", 6, "Danke"))).daten)
        assertTrue(einfach.erfolg)
        // Card type 6 is shown as "Mastercard", and a round trip leaves no unparsed bytes.
        assertEquals(Zahlungsbeleg("Mastercard", "000042", "52500001", belegtext = "Danke", betragCent = 1234), einfach.beleg)
        assertEquals(0, einfach.unzerlegteBytes)

        val texte = tlv(0x60, tlv(0x43, byteArrayOf(0xA0.toByte(), 0, 0, 0, 4))) + tlv(0x07, "Fuss".toByteArray())
        // The result code is 5 and card type 6. Field 139 carries the name "VISA" behind two
        // length bytes F0 F4, and that name overrides the card type. Field 60 has three length
        // bytes. Field 06 is a TLV container holding an AID and a text line, and the trailing 77
        // 01 02 is not understood.
        val voll = byteArrayOf(0x27, 0x05, 0x8A.toByte(), 6, 139.toByte(), 0xF0.toByte(), 0xF4.toByte()) + "VISA".toByteArray() +
            byteArrayOf(60, 0xF0.toByte(), 0xF0.toByte(), 0xF4.toByte()) + "Kopf".toByteArray() +
            byteArrayOf(0x06) + berLaenge(texte.size) + texte + byteArrayOf(0x77, 1, 2)
        val info = zerlegeStatusInformation(voll)
        assertEquals(5, info.ergebnisCode)
        assertFalse(info.erfolg)
        // The AID bytes are shown as hex, and the receipt texts are joined by a newline.
        assertEquals(listOf("VISA", "A000000004", "Kopf\nFuss"), listOf(info.beleg.kartenmarke, info.beleg.aid, info.beleg.belegtext))
        assertEquals(3, info.unzerlegteBytes)
        // An unknown card type is shown as "typ-" plus two hex digits.
        assertEquals("typ-03", zerlegeStatusInformation(byteArrayOf(0x27, 0, 0x8A.toByte(), 3)).beleg.kartenmarke)
        // Without a result field, ergebnisCode reports 0xFF.
        assertEquals(0xFF, zerlegeStatusInformation(byteArrayOf(0x04, 0)).ergebnisCode)
    }

    @Test
    fun zahlungEndetAbgelehntAbgebrochenMitFehlerOderZeitueberlauf() {
        assertEquals(Zahlungsstatus.ABGELEHNT, zahleGegen(baueStatusInformation(Statusfelder(5)), baueAbschluss()).status)
        // An abort frame 06 1E with code 6C.
        assertEquals(Zahlungsstatus.ABGEBROCHEN, zahleGegen(rahme(Ctrl(0x06, 0x1E), byteArrayOf(0x6C))).status)
        // The terminal closes right after acknowledging, so the payment ends in an error.
        assertEquals(Zahlungsstatus.FEHLER, zahleGegen(auflegen = true).status)
        // The terminal stays silent, so the 800 ms limit runs out.
        assertEquals(Zahlungsstatus.ZEITUEBERLAUF, zahleGegen(zeitgrenzeMs = 800).status)
    }

    @Test
    fun erfolgBleibtTrotzSpaetererStatusInformation() {
        // A later status information with result 5 must not overturn the success, and the receipt
        // stays the first one.
        val ergebnis = zahleGegen(
            baueStatusInformation(Statusfelder(0, 1234, traceNummer = "000007")),
            baueStatusInformation(Statusfelder(5)),
            baueAbschluss(),
        )
        assertEquals(Zahlungsstatus.ERFOLG, ergebnis.status)
        assertEquals("000007", ergebnis.beleg!!.traceNummer)
    }

    @Test
    fun abbruchBeimVerbindenVerhindertDieAutorisierungUndGiltNurDieserZahlung() {
        var abbrechen = true
        var port = 0
        // lateinit lets the connect lambda call brichAb on the object it belongs to.
        lateinit var zahlung: ZvtZahlung
        // The connect lambda reads port only when it runs, after zahleGegen has set it.
        zahlung = ZvtZahlung("127.0.0.1", 0, nachfristMs = 500) {
            if (abbrechen) zahlung.brichAb()
            Socket(InetAddress.getLoopbackAddress(), port)
        }
        assertEquals(Zahlungsstatus.ABGEBROCHEN, zahleGegen { port = it; zahlung }.status)
        // The abort came before the socket opened, so the terminal never saw an authorization.
        assertEquals(0, autorisierungen)
        abbrechen = false
        // The same object pays normally afterwards, so the abort applied only to the earlier
        // payment.
        assertEquals(Zahlungsstatus.ERFOLG, zahleGegen(baueStatusInformation(Statusfelder(0, 1234)), baueAbschluss()) { port = it; zahlung }.status)
    }

    @Test
    fun liestDasTerminalziel() {
        // Matching ignores case, and blanks are trimmed.
        assertEquals("kasse1" to 20007, leseZvtZiel(" ZVT:TCP:kasse1:20007 "))
        // UDP, a missing port, a blank host, ports 0 and 65536, and an IPv6 host are all rejected.
        for (t in listOf(null, "zvt:udp:kasse1:20007", "zvt:tcp:kasse1", "zvt:tcp: :20007", "zvt:tcp:kasse1:0", "zvt:tcp:kasse1:65536", "zvt:tcp:fe80::1:20007")) {
            assertNull(t, leseZvtZiel(t))
        }
    }

    /** Wie viele Autorisierungen das Terminal erreicht haben. */
    @Volatile private var autorisierungen = 0

    /** Ein Terminal nach Drehbuch: schließt die Registrierung ab und antwortet auf die Autorisierung mit [antworten]. */
    private fun zahleGegen(
        vararg antworten: ByteArray,
        zeitgrenzeMs: Int = 10_000,
        auflegen: Boolean = false,
        zahlung: (port: Int) -> ZvtZahlung = { ZvtZahlung("127.0.0.1", it, zeitgrenzeMs, nachfristMs = 500) },
    ): Zahlungsergebnis =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val terminal = thread(isDaemon = true) {
                // Catching IOException, EOFException from warteAuf included, ends the daemon
                // thread quietly whenever the cash register closes early.
                try {
                    // Exactly one connection is served.
                    server.accept().use { s ->
                        val ein = s.getInputStream()
                        val aus = s.getOutputStream()
                        warteAuf(ein, Ctrls.REGISTRIERUNG)
                        // The acknowledgement and the completion go out in one write.
                        aus.write(ACK + baueAbschluss())
                        warteAuf(ein, Ctrls.AUTORISIERUNG)
                        // Counted only once an authorization frame has arrived.
                        autorisierungen++
                        aus.write(ACK)
                        antworten.forEach(aus::write)
                        // Reading until end of stream keeps the socket open for the timeout case.
                        // With auflegen set, leaving use closes the socket at once.
                        if (!auflegen) ein.readBytes()
                    }
                } catch (_: IOException) {
                    // Die Kasse hat aufgelegt, bevor das Drehbuch zu Ende war.
                }
            }
            // The join is bounded so a stuck script cannot hang the test, and use then closes the
            // server.
            zahlung(server.localPort).zahle(1234).also { terminal.join(2_000) }
        }

    private fun warteAuf(ein: InputStream, ctrl: Ctrl) {
        var puffer = ByteArray(0)
        while (true) {
            // After each new byte, the buffer is tried as a frame. Frames that do not match, such
            // as acknowledgements, are dropped, and their rest is kept.
            val gelesen = liesApdu(puffer)
            if (gelesen != null) {
                if (gelesen.ctrl == ctrl) return
                puffer = gelesen.rest
                continue
            }
            val b = ein.read()
            // End of stream before the wanted frame becomes EOFException, which the terminal
            // thread catches.
            if (b < 0) throw EOFException()
            puffer += b.toByte()
        }
    }
}
