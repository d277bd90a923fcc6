/*
 * Checks how printer settings are read and printers are found, using only plain values, a local
 * socket and a scripted resolver. It covers four things: parsing a text setting into a network,
 * USB or built-in target; choosing a USB printer from device rows and explaining why none fits;
 * rejecting a network printer that has no listener; and resolving discovered services one at a
 * time.
 */
package de.quarinex.pos.geraete

import android.net.nsd.NsdManager
import de.quarinex.pos.bruecke.GeraetFehlt
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DruckerRegelnTest {

    @Test
    fun druckzielLiestNetzUsbUndEingebaut() {
        assertEquals(Druckziel.Netz(Druckerziel("bondrucker.local", 9100)), alsDruckziel("net:bondrucker.local:9100"))
        // The "net:" prefix is optional and surrounding blanks are trimmed.
        assertEquals(Druckziel.Netz(Druckerziel("bondrucker.local", 9101)), alsDruckziel(" bondrucker.local:9101 "))
        // An IPv6 host keeps its inner colons, and only the text after the last colon becomes the
        // port.
        assertEquals(Druckziel.Netz(Druckerziel("fe80::1", 9100)), alsDruckziel("net:fe80::1:9100"))
        assertEquals(Druckziel.Usb(null, null), alsDruckziel("usb:"))
        // Both USB ids are read as hex, with or without "0x" and in either case, so "0202" gives
        // 0x0202.
        assertEquals(Druckziel.Usb(0x04b8, 0x0202), alsDruckziel("usb:0x04B8:0202"))
        assertEquals(Druckziel.Eingebaut, alsDruckziel("intern"))
    }

    @Test
    fun druckzielWeistUnlesbaresMitEinemSatzAb() {
        // Each bad input must throw GeraetFehlt, and its message must only start with the
        // sentence, so more text may follow. Port 70000 is out of range and ":9100" has an empty
        // host.
        for ((roh, satz) in listOf(
            "" to "kein Drucker konfiguriert",
            "intern:2" to "„intern:2“ ist keine lesbare Angabe",
            "usb:04b8" to "„usb:04b8“ ist keine lesbare USB-Angabe",
            "usb:+4b8:0202" to "in „usb:+4b8:0202“ ist „+4b8“ keine USB-Kennung",
            "net:bondrucker" to "„net:bondrucker“ ist keine lesbare Druckeradresse",
            "net:bondrucker:70000" to "„net:bondrucker:70000“ ist keine lesbare Druckeradresse",
            ":9100" to "„:9100“ ist keine lesbare Druckeradresse",
        )) {
            val fehlt = assertThrows(GeraetFehlt::class.java) { alsDruckziel(roh) }
            assertTrue(fehlt.message, fehlt.message!!.startsWith(satz))
        }
    }

    @Test
    fun waehltDenUsbDruckerUndSagtWarumErFehlt() {
        val drucker = UsbGeraetezeile(0x04b8, 0x0202, listOf(7), "TM-T20")
        val zweiter = UsbGeraetezeile(0x0519, 0x0001, listOf(7), "Star")
        val tastatur = UsbGeraetezeile(0x046d, 0xc31c, listOf(3), "Tastatur")
        // With no ids set, the interface-class-3 keyboard is skipped and the first class-7 row
        // wins over the later printer.
        assertEquals(drucker, waehleUsbDrucker(listOf(tastatur, drucker, zweiter), null, null))
        assertEquals(zweiter, waehleUsbDrucker(listOf(drucker, zweiter), 0x0519, 0x0001))
        // Matching ids are not enough when the device has no class-7 interface.
        assertNull(waehleUsbDrucker(listOf(tastatur), 0x046d, 0xc31c))
        val ziel = Druckziel.Usb(0x0519, 0x0001)
        assertTrue(usbNichtGefunden(ziel, emptyList()).startsWith("es hängt kein USB-Gerät am Anschluss"))
        // The message names what is attached; a printer that is present but not the configured one
        // is listed with four-digit lowercase hex ids.
        assertEquals("am USB-Anschluss hängt kein Drucker — gefunden wurde: Tastatur", usbNichtGefunden(ziel, listOf(tastatur)))
        assertEquals(
            "der eingestellte USB-Drucker ist nicht angeschlossen — dran hängt: TM-T20 (04b8:0202)",
            usbNichtGefunden(ziel, listOf(tastatur, drucker)),
        )
    }

    @Test
    fun netzdruckerOhneZuhoererWirdAbgewiesen() {
        // Binding port 0 and closing it at once yields a port with nothing listening, so the
        // connection is refused.
        val frei = ServerSocket(0).use { it.localPort }
        val fehlt = assertThrows(GeraetFehlt::class.java) { NetzDrucker.schreibe(Druckerziel("127.0.0.1", frei), byteArrayOf(1)) }
        assertEquals("der Drucker unter 127.0.0.1:$frei hat nicht geantwortet", fehlt.message)
        // The reachability probe answers false instead of throwing.
        assertFalse(NetzDrucker.erreichbar(Druckerziel("127.0.0.1", frei)))
    }

    @Test
    fun loestNacheinanderAufFasstZusammenUndVersuchtBesetztErneut() {
        val laufend = AtomicInteger()
        var gleichzeitig = 0
        val versuche = mutableMapOf<String, Int>()
        // "b" appears twice but is resolved once, and "d" never reports back, so the 300 ms wait
        // has to end its turn.
        val funde = nacheinanderAufgeloest(listOf("a", "b", "b", "c", "d", "e"), { it }, wartezeitMs = 300) { name, fertig ->
            val versuch = versuche.merge(name, 1, Int::plus)!!
            // Tracks the highest number of resolutions running at once; 1 at the end means
            // strictly one after another.
            gleichzeitig = maxOf(gleichzeitig, laufend.incrementAndGet())
            // Answers from another thread after 20 ms, so the code under test has to wait for the
            // callback.
            thread {
                Thread.sleep(20)
                laufend.decrementAndGet()
                when (name) {
                    "a" -> fertig(if (versuch == 1) alsAufloesung(NsdManager.FAILURE_ALREADY_ACTIVE) else Aufloesung.Fund(Dienstfund("a", "127.0.0.1", 9100)))
                    "c" -> fertig(alsAufloesung(NsdManager.FAILURE_INTERNAL_ERROR))
                    "d" -> {}
                    else -> fertig(Aufloesung.Fund(Dienstfund(name, "127.0.0.1", 9100)))
                }
            }
        }
        // "a" is found on its retry after FAILURE_ALREADY_ACTIVE. "c" fails with an internal error
        // and is dropped, "d" times out, and the order of the input is kept.
        assertEquals(listOf("a", "b", "e"), funde.map { it.name })
        assertEquals(mapOf("a" to 2, "b" to 1, "c" to 1, "d" to 1, "e" to 1), versuche)
        assertEquals(1, gleichzeitig)
    }
}
