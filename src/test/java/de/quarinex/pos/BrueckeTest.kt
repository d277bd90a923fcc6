/*
 * Robolectric tests that send JSON commands through KasseBruecke.request, the interface the page
 * reaches as `__quarinexAndroidHost`, and check the exact JSON each command answers. The commands
 * cover settings, the page check, printing over network, USB and the built-in printer, the cash
 * drawer, printer search and card payment. Commands are only answered once `seite` has reported a
 * page on the active server, so `kasse()` does that before anything is asked. Card results arrive
 * later as JavaScript evaluated in the WebView, and `spaeteAntwort` reads them back. The USB
 * shadow's buffer and the built-in printer set with `setzePlatzhalter` are shared state, and the
 * latter is reset after each test.
 */
package de.quarinex.pos

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.PlatzhalterDrucker
import de.quarinex.pos.geraete.Profil
import de.quarinex.pos.geraete.SERVERLISTE
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Registering MerkendeUsbVerbindung as a shadow makes every UsbDeviceConnection in these tests
 * record its bulk transfers instead of reaching hardware.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MerkendeUsbVerbindung::class])
class BrueckeTest {

    /**
     * The bare success answer for request id 1, which print, openDrawer and saveSettings return
     * when nothing else needs reporting.
     */
    private val ok = """{"id":1,"ok":true}"""
    /**
     * A fixed receipt payload: it is sent base64-encoded and must arrive byte for byte at
     * whichever printer handles it.
     */
    private val bon = "Bon 1\n".toByteArray()

    /**
     * Clears the built-in printer after each test, so a PlatzhalterDrucker installed by one test
     * cannot answer commands in the next.
     */
    @After
    fun raeumeAuf() = InnerPrinterManager.setzePlatzhalter(null)

    /**
     * Reports the cash page on SERVER before returning; without it the bridge refuses commands
     * with the page-origin error tested in weistFremdeSeitenUnbekanntesUndUnlesbaresAb.
     */
    private fun kasse() = starteKasse().get().also { it.seite("$SERVER/kasse") }

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Returns the raw content of a primitive, so booleans and numbers come back as text such as
     * "false" or "0"; a missing key throws NoSuchElementException and fails the test.
     */
    private fun JsonObject.text(schluessel: String) = getValue(schluessel).jsonPrimitive.content

    @Test
    fun liestUndSpeichertEinstellungen() {
        // The seven arguments here line up with the getSettings keys below: server, printer
        // "usb:", drawer pin 5, receipt "qr" and terminal transport.
        legeAb(Profil("laden", "Laden", SERVER, "usb:", 5, "qr", "zvt:tcp:127.0.0.1:20007"))
        val kasse = kasse()
        // getSettings echoes the request id and the active profile under English keys, in exactly
        // this order.
        assertEquals(
            """{"id":1,"ok":true,"printer":"usb:","drawerPin":5,"serverUrl":"$SERVER","receipt":"qr","terminal":"zvt:tcp:127.0.0.1:20007"}""",
            kasse.frage("""{"id":1,"cmd":"getSettings"}"""),
        )
        // The second entry of SERVERLISTE; saveSettings only accepts server addresses from that
        // list.
        val staging = SERVERLISTE[1].adresse
        // This request carries no receipt or terminal, and the stored profile below still has "qr"
        // and the terminal, so omitted fields keep their old values.
        assertEquals(ok, kasse.frage("""{"id":1,"cmd":"saveSettings","printer":"net:bondrucker:9100","drawerPin":2,"serverUrl":"$staging"}"""))
        val gespeichert = profilspeicher().lies()
        assertEquals(Profil("laden", "Laden", staging, "net:bondrucker:9100", 2, "qr", "zvt:tcp:127.0.0.1:20007"), gespeichert.aktivesProfil())

        // Each case breaks exactly one rule: a server outside the list, a drawer pin other than 2
        // or 5, a printer address without a scheme.
        for ((anfrage, satz) in listOf(
            """"printer":"usb:","drawerPin":2,"serverUrl":"https://fremd.example"""" to "dieser Server steht nicht zur Auswahl",
            """"printer":"usb:","drawerPin":3,"serverUrl":"$staging"""" to "der Lade-Pin muss 2 oder 5 sein",
            """"printer":"bondrucker","drawerPin":2,"serverUrl":"$staging"""" to "„bondrucker“ ist keine lesbare Druckeradresse",
        )) {
            val absage = json(kasse.frage("""{"id":2,"cmd":"saveSettings",$anfrage}"""))
            assertEquals("false", absage.text("ok"))
            // Only the start of the error is fixed; the full text is passed as the assertion
            // message so a mismatch shows what the bridge said.
            assertTrue(absage.text("error"), absage.text("error").startsWith(satz))
        }
        // None of the rejected saves may write anything: the store must still equal the state
        // after the one valid save.
        assertEquals(gespeichert, profilspeicher().lies())
    }

    @Test
    fun weistFremdeSeitenUnbekanntesUndUnlesbaresAb() {
        // The activity is started without `kasse()`, so no page has been reported yet before the
        // foreign one below.
        val kasse = starteKasse().get()
        kasse.seite("https://fremd.example/kasse")
        // Even the read-only getSettings is refused while the loaded page is not on the configured
        // server.
        assertEquals(
            """{"id":4,"ok":false,"error":"die geladene Seite gehört nicht zur eingestellten Serveradresse"}""",
            kasse.frage("""{"id":4,"cmd":"getSettings"}"""),
        )
        kasse.seite("$SERVER/kasse")
        // An unknown command is named in the error and still answered under its own id.
        assertEquals("""{"id":5,"ok":false,"error":"unbekanntes Kommando: tanze"}""", kasse.frage("""{"id":5,"cmd":"tanze"}"""))
        // Input that is not JSON has no readable id, so the answer uses id 0 and the generic
        // failure sentence.
        val kaputt = json(kasse.frage("{kaputt"))
        assertEquals(listOf("0", "false"), listOf(kaputt.text("id"), kaputt.text("ok")))
        assertTrue(kaputt.text("error").startsWith("der Vorgang ist unerwartet fehlgeschlagen"))
        // weigh does not fail: with no scale it answers ok with status "unavailable".
        assertEquals("""{"id":6,"ok":true,"status":"unavailable"}""", kasse.frage("""{"id":6,"cmd":"weigh"}"""))
    }

    @Test
    fun drucktAnNetzUsbUndEingebautenDrucker() {
        val eingebaut = PlatzhalterDrucker()
        InnerPrinterManager.setzePlatzhalter(eingebaut)
        val kasse = kasse()
        steckeUsbDruckerAn(kasse)
        // kotlin.io.encoding.Base64 encodes to a String, which goes straight into the bytesB64
        // field.
        val inhalt = Base64.encode(bon)
        Netzdrucker().use { netz ->
            assertEquals(ok, kasse.frage("""{"id":1,"cmd":"print","bytesB64":"$inhalt","drucker":"${netz.ziel}"}"""))
            // `bytes()` only completes once the bridge closes the connection, because the test
            // printer reads until end of stream.
            assertArrayEquals(bon, netz.bytes())
        }
        // "usb:04b8:0202" gives vendor and product in hex, matching the device that
        // steckeUsbDruckerAn attached.
        assertEquals(ok, kasse.frage("""{"id":1,"cmd":"print","bytesB64":"$inhalt","drucker":"usb:04b8:0202"}"""))
        // The companion buffer collects everything written over USB, so the whole buffer must
        // equal one receipt.
        assertArrayEquals(bon, MerkendeUsbVerbindung.gesendet.toByteArray())
        // Ohne eingestellten Drucker druckt der eingebaute.
        assertEquals(ok, kasse.frage("""{"id":1,"cmd":"print","bytesB64":"$inhalt"}"""))
        // `gedruckt()` returns what the built-in printer received.
        assertArrayEquals(bon, eingebaut.gedruckt())

        // With zustand set to 4, the bridge answers with the no-paper message instead of printing.
        eingebaut.zustand = 4
        assertEquals(
            """{"id":1,"ok":false,"error":"im eingebauten Drucker ist kein Papier — bitte eine neue Rolle einlegen und erneut drucken"}""",
            kasse.frage("""{"id":1,"cmd":"print","bytesB64":"$inhalt"}"""),
        )
    }

    @Test
    fun meldetDenDruckerstatus() {
        InnerPrinterManager.setzePlatzhalter(PlatzhalterDrucker())
        val kasse = kasse()
        assertEquals("""{"id":1,"ok":true,"printer":"ready"}""", kasse.frage("""{"id":1,"cmd":"status"}"""))
        // Binding port 0 picks a free port, and `use` closes the socket at once, so nothing
        // listens on that port afterwards.
        val frei = ServerSocket(0).use { it.localPort }
        // An empty serverUrl is accepted here: the next status reflects the new network printer,
        // so the save went through.
        kasse.frage("""{"id":1,"cmd":"saveSettings","printer":"net:127.0.0.1:$frei","drawerPin":2,"serverUrl":""}""")
        // A network printer that refuses the connection is reported as "unreachable" with ok still
        // true.
        assertEquals("""{"id":1,"ok":true,"printer":"unreachable"}""", kasse.frage("""{"id":1,"cmd":"status"}"""))
    }

    @Test
    fun oeffnetDieLadeAnAnschluss2Und5UndDieEingebaute() {
        val kasse = kasse()
        // Each pair maps the configured pin to the value expected in the third byte of the drawer
        // command: pin 2 gives 0, pin 5 gives 1.
        for ((pin, schalter) in listOf(2 to 0, 5 to 1)) {
            // Each pin gets a fresh Netzdrucker, because one instance accepts only a single
            // connection.
            Netzdrucker().use { netz ->
                kasse.frage("""{"id":1,"cmd":"saveSettings","printer":"${netz.ziel}","drawerPin":$pin,"serverUrl":""}""")
                assertEquals(ok, kasse.frage("""{"id":1,"cmd":"openDrawer"}"""))
                // The whole five-byte sequence must arrive and nothing else, so the drawer command
                // is sent on its own.
                assertArrayEquals(byteArrayOf(0x1B, 0x70, schalter.toByte(), 25, -6), netz.bytes())
            }
        }
        val eingebaut = PlatzhalterDrucker()
        InnerPrinterManager.setzePlatzhalter(eingebaut)
        // A four-argument Profil with printer "intern:"; `kasse()` starts a new activity, so the
        // bridge reads this profile.
        legeAb(Profil("laden", "Laden", SERVER, "intern:"))
        assertEquals(ok, kasse().frage("""{"id":1,"cmd":"openDrawer"}"""))
        // On the built-in printer, openDrawer becomes exactly one drawer pulse rather than bytes
        // sent to a socket.
        assertEquals(1, eingebaut.ladeImpulse)
    }

    @Test
    fun suchtEingebauteUsbUndNetzdrucker() {
        InnerPrinterManager.setzePlatzhalter(PlatzhalterDrucker())
        val kasse = kasse()
        steckeUsbDruckerAn(kasse)
        // The request runs on another thread because it waits for the NSD callbacks, which this
        // thread has to deliver.
        val antwort = CompletableFuture.supplyAsync { kasse.frage("""{"id":9,"cmd":"discoverPrinters"}""") }
        val nsd = shadowOf(kasse.getSystemService(NsdManager::class.java))
        val art = "_pdl-datastream._tcp"
        // Runs the main looper until the bridge has registered its discovery listener for this
        // service type.
        warteBis { !nsd.getDiscoveryListeners(art).isNullOrEmpty() }
        val fund = NsdServiceInfo().apply { serviceName = "Bondrucker"; serviceType = "$art." }
        // The same service is reported twice, yet only one entry appears in the result, so
        // duplicates are merged.
        nsd.getDiscoveryListeners(art)!!.single().run { onServiceFound(fund); onServiceFound(fund) }
        warteBis { !nsd.getResolveListeners(fund).isNullOrEmpty() }
        // The resolved host and port become the entry's address, port and `net:` target.
        nsd.getResolveListeners(fund)!!.single().onServiceResolved(
            NsdServiceInfo().apply { serviceName = "Bondrucker"; host = InetAddress.getLoopbackAddress(); port = 9100 },
        )
        // Local printers come first, built-in before USB, and network finds are listed separately
        // with display name, address, port and target.
        assertEquals(
            """{"id":9,"ok":true,"lokal":["intern:","usb:04b8:0202"],""" +
                """"netz":[{"anzeige":"Bondrucker","adresse":"127.0.0.1","port":9100,"ziel":"net:127.0.0.1:9100"}]}""",
            antwort.get(20, TimeUnit.SECONDS),
        )
    }

    @Test
    fun zahltMitKarteUndMeldetDasErgebnisSpaet() {
        // Port 0 lets the test terminal take a free port, which `localPort` then supplies for the
        // transport address.
        ZvtTerminal.starte(0, 300).use { terminal ->
            val ziel = "zvt:tcp:127.0.0.1:${terminal.localPort}"
            val kasse = kasse()
            // payCard answers with an empty string at once; the result follows later as an event
            // to the page.
            assertEquals("", kasse.frage("""{"id":11,"cmd":"payCard","amountCents":1234,"transport":"$ziel"}"""))
            // A second payCard while one is running is refused under its own id with status
            // "unavailable".
            assertEquals("""{"id":12,"ok":false,"status":"unavailable"}""", kasse.frage("""{"id":12,"cmd":"payCard","amountCents":5,"transport":"$ziel"}"""))
            // The late answer carries the id of the original request (11) and the amount in cents.
            val ergebnis = spaeteAntwort(kasse)
            assertEquals(listOf("11", "true", "success", "1234"), listOf("id", "ok", "status", "amountCents").map { ergebnis.text(it) })
            val beleg = ergebnis.getValue("receipt").jsonObject
            assertEquals(listOf("girocard", "52500001"), listOf(beleg.text("cardBrand"), beleg.text("terminalId")))
            // The receipt text shows 1234 cents as "EUR 12,34".
            assertTrue(beleg.text("receiptText").contains("EUR 12,34"))

            assertEquals("""{"id":13,"ok":true,"terminal":"ready"}""", kasse.frage("""{"id":13,"cmd":"paymentStatus","transport":"$ziel"}"""))
            val frei = ServerSocket(0).use { it.localPort }
            // Both a closed port and a transport without "tcp:" and a port are reported as
            // "unreachable", not as a failed request.
            for (transport in listOf("zvt:tcp:127.0.0.1:$frei", "zvt:127.0.0.1")) {
                assertEquals("""{"id":14,"ok":true,"terminal":"unreachable"}""", kasse.frage("""{"id":14,"cmd":"paymentStatus","transport":"$transport"}"""))
            }
        }
    }

    @Test
    fun brichtDieKartenzahlungAb() {
        ZvtTerminal.starte(0, 20_000).use { terminal ->
            val kasse = kasse()
            assertEquals("", kasse.frage("""{"id":21,"cmd":"payCard","amountCents":990,"transport":"zvt:tcp:127.0.0.1:${terminal.localPort}"}"""))
            // Waits half a second so that cancelCard meets a payment that is already running.
            Thread.sleep(500)
            // cancelCard itself answers ok at once; how the payment ended comes only through the
            // late answer.
            assertEquals("""{"id":22,"ok":true}""", kasse.frage("""{"id":22,"cmd":"cancelCard"}"""))
            val ergebnis = spaeteAntwort(kasse)
            // A cancelled payment ends with ok false and status "cancelled" under the original id
            // 21.
            assertEquals(listOf("21", "false", "cancelled"), listOf("id", "ok", "status").map { ergebnis.text(it) })
        }
    }

    /** Die späte Antwort, die die Brücke der Seite als Ereignis zustellt. */
    private fun spaeteAntwort(kasse: KasseActivity): JsonObject {
        // Late answers are delivered through evaluateJavascript; the shadow keeps only the last
        // script, so this polls until that script carries the answer.
        warteBis { shadowOf(kasse.web()).lastEvaluatedJavascript.contains("quarinexAntwort") }
        // Cuts the JSON out of the script, between "detail: " and the last " }));".
        return json(shadowOf(kasse.web()).lastEvaluatedJavascript.substringAfter("detail: ").substringBeforeLast(" }));"))
    }
}

/** Ein Bondrucker am USB-Kabel (Epson 04b8:0202), für die Kasse freigegeben. */
fun steckeUsbDruckerAn(zusammenhang: android.content.Context) {
    // Endpoint address 0x01 has its direction bit clear, so this is a bulk OUT endpoint with a
    // maximum packet size of 64.
    val senke = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    // An interface of the USB printer class that holds just this one endpoint.
    val schnittstelle = UsbInterface(0, 0, "Drucker", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(senke)) }
    val konfiguration = UsbConfiguration(1, "Drucker", 0, 50).apply { setInterfaces(arrayOf(schnittstelle)) }
    // Vendor 0x04b8 and product 0x0202 are what the tests write as "usb:04b8:0202".
    val geraet = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x04b8, 0x0202, 0, 0, 0, "Epson", "TM-T20", "1.0",
        arrayOf(konfiguration), "1", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(paket: String?) = "1"
    })
    // The second argument grants permission for the device, so the app can open it without asking.
    shadowOf(zusammenhang.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(geraet, true)
}

/** Behält, was über USB an den Endpunkt des Druckers geht. */
@Implements(UsbDeviceConnection::class)
class MerkendeUsbVerbindung : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(senke: UsbEndpoint, daten: ByteArray, laenge: Int, frist: Int): Int {
        // Records only the first `laenge` bytes of the buffer, which are the ones the caller asked
        // to send.
        gesendet.write(daten, 0, laenge)
        // Reports the full length as sent, so the caller treats each transfer as complete.
        return laenge
    }

    companion object {
        /**
         * Kept in the companion object so the test can read it after the connection object that
         * wrote it is gone.
         */
        val gesendet = java.io.ByteArrayOutputStream()
    }
}

/** Ein Netzdrucker auf diesem Rechner: nimmt eine Verbindung an und behält, was kommt. */
class Netzdrucker : AutoCloseable {
    /**
     * Listens on loopback only; port 0 takes a free port, and 5 is the backlog.
     */
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    val ziel = "net:127.0.0.1:${server.localPort}"
    /**
     * Starts accepting as soon as the object is built, then reads one connection until the sender
     * closes it.
     */
    private val empfangen = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }

    /**
     * Waits at most 10 s; if the sender never closes, get throws TimeoutException and the test
     * fails.
     */
    fun bytes(): ByteArray = empfangen.get(10, TimeUnit.SECONDS)

    /**
     * Closing the server socket while accept is still waiting makes the future complete with an
     * exception.
     */
    override fun close() = server.close()
}
