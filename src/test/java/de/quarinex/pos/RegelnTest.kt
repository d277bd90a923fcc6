/*
 * Plain JUnit tests of the pure functions behind the activities. They cover the origin check,
 * plain error texts, the browser version check, crash report trimming, the customer display rules,
 * the update feed, the restart rule, terminal fields, the printer search result and printer probe
 * checks. No Android runtime is needed, so every call works only on its arguments.
 */
package de.quarinex.pos

import de.quarinex.pos.bruecke.Druckerfund
import de.quarinex.pos.bruecke.Druckerfunde
import de.quarinex.pos.geraete.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Die Regeln der Kasse, der Maske, des Kundendisplays und der Aktualisierung, ohne Android. */
class RegelnTest {

    @Test
    fun gehoertZurKasseVergleichtSchemaHostUndPort() {
        // Scheme and host compare without regard to case, path and query are ignored, and an
        // explicit 443 equals the default https port.
        assertTrue(gehoertZurKasse("https://App.Kassenbetrieb.EXAMPLE/kasse?x=1", SERVER))
        assertTrue(gehoertZurKasse("https://app.kassenbetrieb.example:443/", SERVER))
        // Each is foreign: plain http, another port, the server host used as a prefix of another
        // host, unparsable input, about:blank and null.
        for (fremd in listOf(
            "http://app.kassenbetrieb.example/", "https://app.kassenbetrieb.example:8443/",
            "https://app.kassenbetrieb.example.fremd.example/", "https://kaputt adresse", "about:blank", null,
        )) {
            assertFalse(fremd, gehoertZurKasse(fremd, SERVER))
        }
    }

    @Test
    fun grundInKlartextNenntDenGrundOhneCode() {
        val klartext = grundInKlartext(WebFehlercode.CONNECT, "net::ERR_CLEARTEXT_NOT_PERMITTED")
        assertTrue(klartext.grund.contains("unverschlüsselt (http)"))
        assertEquals(TIPP_EINSTELLUNG, klartext.tipp)
        assertEquals(TIPP_EINSTELLUNG, grundInKlartext(WebFehlercode.BAD_URL, null).tipp)
        assertEquals(TIPP_NETZ, grundInKlartext(WebFehlercode.TIMEOUT, null).tipp)
        // For an unknown code, the generic sentence is used and the description text is left out.
        assertEquals("Die Verbindung zum Server ist fehlgeschlagen.", grundInKlartext(-99, "ERR_X -99").grund)
    }

    @Test
    fun browserBefundVerlangtMindestensChrome103() {
        assertNull(browserBefund("Mozilla/5.0 (Linux; Android 10) Chrome/103.0.5060.71 Mobile"))
        assertTrue(browserBefund("Mozilla/5.0 Chrome/99.0.4844.88")!!.grund.contains("Chrome 99, die Kasse braucht mindestens Chrome 103"))
        // A user agent without a browser version yields null, meaning no objection.
        assertNull(browserBefund("Mozilla/5.0 AppleWebKit/534.30 Version/4.0"))
    }

    @Test
    fun absturzberichtWirdNach6000ZeichenGekuerzt() {
        assertFalse(alsAbsturzbericht(IllegalStateException("kurz"), "1.6.1", "Sunmi T2", "9", "main").endsWith("gekürzt"))
        val lang = alsAbsturzbericht(IllegalStateException("x".repeat(7000)), "1.6.1", "Sunmi T2", "9", "main")
        assertTrue(lang.startsWith("Quarinex POS 1.6.1 · Sunmi T2 · Android 9 · Faden main\n\n"))
        // A 7000-character message is cut to 6000 characters, and the trimming marker is added
        // after them.
        assertEquals(6000 + "\n… gekürzt".length, lang.length)
    }

    @Test
    fun kundendisplayNurAufKassenseitenUndAufDemKleinstenNebenschirm() {
        assertTrue(darfKundendisplayZeigen("$SERVER/kasse", SERVER))
        for (seite in listOf("$SERVER/Login", "$SERVER/change-password?x", "https://fremd.example/kasse", null)) {
            assertFalse(seite, darfKundendisplayZeigen(seite, SERVER))
        }
        val schirme = listOf(Schirm(0, true, 1920, 1080), Schirm(2, false, 0, 480), Schirm(5, false, 800, 480), Schirm(3, false, 1024, 600))
        // From these four screens, the one with key 3 is chosen; with only the first two there is
        // none.
        assertEquals(3, waehleKundenschirm(schirme)!!.kennung)
        assertNull(waehleKundenschirm(schirme.take(2)))
        // A blank server falls back to SERVER before `?ansicht=kunde` is added.
        assertEquals("$SERVER?ansicht=kunde", kundendisplayAdresse(" "))
    }

    @Test
    fun aktualisierungNimmtDieHoechsteNeuereFassungMitDatei() {
        val feed = """{"fassungen":[{"version":"1.6.1","versionCode":13,"datei":"a.apk"},""" +
            """{"version":"1.8.0","versionCode":15,"datei":""},{"version":"1.7.0","versionCode":14,"datei":"b.apk"}],"neu":1}"""
        // 1.8.0 has an empty file and is skipped, so 1.7.0 (code 14, above 13) wins.
        assertEquals("1.7.0", neuereFassung(feed, 13)!!.version)
        assertNull(neuereFassung(feed, 14))
        // A broken feed gives null instead of throwing.
        assertNull(neuereFassung("{kaputt", 1))
        val beta = """{"fassungen":[{"version":"2.0.0-beta1","versionCode":20,"datei":"c.apk"}]}"""
        // Across all feeds the highest code wins, here 20 from the beta feed, and the broken feed
        // is ignored.
        assertEquals(20, neuesteFassung(listOf(feed, beta, "kaputt"), 13)!!.versionCode)
        // The beta channel reads the beta feed before the stable one; the stable channel reads
        // only stable.
        assertEquals(listOf(FEED_BETA, FEED_STABIL), feedsFuer(KANAL_BETA))
        assertEquals(listOf(FEED_STABIL), feedsFuer(KANAL_STABIL))
        assertTrue(kanalPasstZurFassung(KANAL_BETA, "2.0.0-beta1") && kanalPasstZurFassung(KANAL_STABIL, "1.6.1"))
        // A beta version does not fit the stable channel, and an unknown channel fits nothing.
        assertFalse(kanalPasstZurFassung(KANAL_STABIL, "2.0.0-beta1") || kanalPasstZurFassung("nacht", "1.6.1"))
    }

    @Test
    fun maskeBrauchtNeustartNurBeiAnderemBetriebOderServer() {
        assertFalse(brauchtNeustart("laden", "laden", SERVER, SERVER))
        // An empty new server does not cause a restart.
        assertFalse(brauchtNeustart("laden", "", SERVER, ""))
        assertTrue(brauchtNeustart("laden", "bistro", SERVER, SERVER))
        assertTrue(brauchtNeustart("laden", "laden", SERVER, "https://staging-app.kassenbetrieb.example"))
    }

    @Test
    fun terminalfelderWerdenZumTransport() {
        // A blank IP gives an empty transport, whatever the port.
        assertEquals(Terminalausgang.Gut(""), terminalAusFeldern(" ", "20007"))
        // The IP is trimmed, and an empty port falls back to 25690.
        assertEquals(Terminalausgang.Gut("zvt:tcp:127.0.0.1:25690"), terminalAusFeldern(" 127.0.0.1 ", ""))
        // An octet of 256 makes the address invalid.
        assertEquals(Terminalausgang.Absage("„127.0.0.256“ ist keine IP-Adresse — erwartet wird z. B. 192.168.1.40"), terminalAusFeldern("127.0.0.256", "1"))
        assertEquals(Terminalausgang.Absage("„0“ ist kein gültiger Port — erlaubt sind 1 bis 65535"), terminalAusFeldern("127.0.0.1", "0"))
        // terminalIp and terminalPort read the two parts back out of a `zvt:tcp:` transport.
        assertEquals(listOf("127.0.0.1", "20007"), listOf(terminalIp("zvt:tcp:127.0.0.1:20007"), terminalPort("zvt:tcp:127.0.0.1:20007")))
    }

    @Test
    fun suchergebnisOrdnetEingebautUsbNetzUndErklaertLeeres() {
        val drucker = UsbGeraetezeile(0x04b8, 0x0202, listOf(7), "TM-T20")
        val netz = Druckerfund("Bondrucker", "127.0.0.1", 9100, "net:127.0.0.1:9100")
        // The first USB line is left out and only the second becomes a printer; true adds
        // "intern:" at the front.
        val ergebnis = suchergebnis(listOf(UsbGeraetezeile(1, 2, listOf(3), "Tastatur"), drucker), true) {
            Druckerfunde(emptyList(), listOf(netz))
        }
        assertEquals(listOf("intern:", "usb:04b8:0202", "net:127.0.0.1:9100"), ergebnis.zeilen.map { it.ziel })
        assertTrue(ergebnis.meldung.startsWith("3 gefunden"))
        // An empty result says nothing was found and goes on with a hint.
        assertTrue(suchergebnis { Druckerfunde(emptyList(), emptyList()) }.meldung.startsWith("nichts gefunden — "))
        val gescheitert = suchergebnis(listOf(drucker), true) { throw IllegalStateException() }
        // If the network search throws, even the local finds are dropped and the message names the
        // exception class.
        assertEquals(emptyList<Druckerzeile>(), gescheitert.zeilen)
        assertTrue(gescheitert.meldung.startsWith("die Suche ist unerwartet fehlgeschlagen (IllegalStateException)"))
    }

    @Test
    fun probeVorbefundLaesstNurLesbareDruckerDurch() {
        // null means the probe may go ahead.
        assertNull(probeVorbefund("usb:"))
        assertEquals("kein Drucker konfiguriert", probeVorbefund(" "))
        assertEquals(Speicherausgang.Absage("kein Drucker konfiguriert"), speicherAusgang { alsDruckziel("") })
        // speicherAusgang turns a thrown exception into an Absage that names its class and
        // message.
        assertTrue((speicherAusgang { error("kaputt") } as Speicherausgang.Absage).text.contains("(IllegalStateException: kaputt)"))
    }
}
