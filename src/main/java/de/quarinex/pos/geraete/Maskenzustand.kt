/*
 * Holds the settings screen's logic, apart from the Android views, along with the screen's texts.
 * Touch events in the top-left corner become long-press commands. Changed server or business
 * settings decide whether a restart is needed. Profiles and printer finds become display rows, and
 * terminal IP and port fields are checked and joined into a ZVT transport string. Search,
 * printer-target and save actions are passed in as lambdas or raw strings, and their exceptions
 * come back as sentences for the screen.
 */
package de.quarinex.pos.geraete

import de.quarinex.pos.bruecke.Druckerfunde
import de.quarinex.pos.bruecke.GeraetFehlt
import de.quarinex.pos.zvt.leseZvtZiel

// Die Logik der Einstellungsmaske, ohne Android: was oeffnet den
// Langdruck, was dient dem "Wohin drucke ich", und was braucht den
// Neustart.

const val MASKE_TITEL = "Velmora POS — Einstellungen"
const val MASKE_SERVER = "Server"
const val MASKE_BETRIEB = "Betrieb"
const val MASKE_SPEICHERN = "Speichern"
const val MASKE_SPEICHERT = "speichert …"
const val MASKE_ABBRECHEN = "Abbrechen"
const val MASKE_UEBERNEHMEN = "Übernehmen"
const val MASKE_NEUSTART_FEHLT =
    "gespeichert — die App lässt sich von hier aus aber nicht neu starten. Bitte einmal ganz schließen und wieder öffnen, damit der neue Server gilt."
const val MASKE_BONDRUCKER = "Bondrucker"
const val MASKE_KASSENLADE = "Kassenlade"
const val MASKE_EINGEBAUT = "Eingebauter Drucker"
const val MASKE_SUCHEN = "Drucker suchen"
const val MASKE_SUCHT = "sucht …"
const val MASKE_PROBE = "Verbindung testen"
const val MASKE_PROBIERT = "testet die Verbindung …"
const val MASKE_ANSCHLUSS_2 = "Anschluss 2"
const val MASKE_ANSCHLUSS_5 = "Anschluss 5"
const val MASKE_KUNDENBELEG = "Kundenbeleg"
const val MASKE_BELEG_DRUCKEN = "Bon drucken"
const val MASKE_BELEG_QR = "QR-Code auf dem Display"
const val MASKE_KARTENTERMINAL = "Kartenterminal (ZVT)"
const val MASKE_TERMINAL_IP = "IP-Adresse (leer = Terminal aus dem Backoffice)"
const val MASKE_TERMINAL_PORT = "Port"
const val MASKE_TERMINAL_TESTEN = "Terminal testen"
const val MASKE_TERMINAL_TESTET = "testet das Terminal …"

// Anschluss der Kassenlade am Bondrucker
const val LADEPIN_ANSCHLUSS_2 = 2
/**
 * Any pin other than 5 drives connector 2 in the drawer pulse, so only these two values are
 * meaningful.
 */
const val LADEPIN_ANSCHLUSS_5 = 5

/**
 * langdruckBefehl only returns commands and measures no time; whoever runs the clock fires after
 * these 3,000 ms unless ABBRECHEN arrives first.
 */
const val LANGDRUCK_MS = 3_000L

// Kantenlaenge der Ecke, in der ein Langdruck zaehlt.
const val LANGDRUCK_ECKE_DP = 64

/**
 * These codes match Android's MotionEvent actions: 0 for down, 1 for up and 2 for move.
 */
const val BERUEHRUNG_BEGINNT = 0
const val BERUEHRUNG_ENDET = 1
const val BERUEHRUNG_BEWEGT = 2

/**
 * With an edge of 64 px, a touch down at (10, 10) gives STARTEN, and a move to (30, 50) gives
 * NICHTS, so the running press continues. A move to (80, 10) or lifting the finger gives
 * ABBRECHEN. A touch down outside the corner gives NICHTS, so no press starts.
 */
fun langdruckBefehl(aktion: Int, x: Float, y: Float, kanteInPixeln: Float): Uhrbefehl =
    when (aktion) {
        BERUEHRUNG_BEGINNT -> if (inDerEcke(x, y, kanteInPixeln)) Uhrbefehl.STARTEN else Uhrbefehl.NICHTS
        BERUEHRUNG_BEWEGT -> if (inDerEcke(x, y, kanteInPixeln)) Uhrbefehl.NICHTS else Uhrbefehl.ABBRECHEN
        else -> Uhrbefehl.ABBRECHEN // BERUEHRUNG_ENDET und alle uebrigen Aktionen
    }

/**
 * Both bounds are inclusive and the corner starts at (0, 0), so a point exactly on the edge still
 * counts and negative coordinates do not.
 */
private fun inDerEcke(x: Float, y: Float, kanteInPixeln: Float): Boolean =
    x in 0f..kanteInPixeln && y in 0f..kanteInPixeln

// Nur ein anderer, nicht leerer Server zwingt zum Neustart.
fun brauchtNeustart(alt: String, neu: String): Boolean =
    neu.isNotBlank() && neu != alt

fun abschnittFuer(name: String): String = "Einstellungen für „$name“"

// Eine Zeile je Betrieb: Name und Server ohne Schema.
fun alsBetriebszeilen(stand: Profilstand): List<Betriebszeile> =
    stand.profile.map { p ->
        Betriebszeile("${p.name}   ${ohneSchema(p.serverUrl)}", p.kennung)
    }

fun ohneSchema(adresse: String) =
    adresse.removePrefix("https://").removePrefix("http://").removeSuffix("/")

const val MASKE_BETRIEB_ANLEGEN = "+ Betrieb anlegen"
const val MASKE_BETRIEB_UMBENENNEN = "Umbenennen"
const val MASKE_BETRIEB_ENTFERNEN = "Entfernen"
const val MASKE_LETZTER_BETRIEB =
    "der letzte Betrieb lässt sich nicht entfernen"

// Ein anderer Betrieb braucht den Neustart wie ein anderer Server.
fun brauchtNeustart(
    altProfil: String,
    neuProfil: String,
    altServer: String,
    neuServer: String,
): Boolean =
    (neuProfil.isNotBlank() && neuProfil != altProfil) || brauchtNeustart(altServer, neuServer)

// Der letzte Betrieb bleibt.
fun entfernausgang(stand: Profilstand, kennung: String): Entfernausgang =
    if (stand.profile.size <= 1) Entfernausgang.Absage(MASKE_LETZTER_BETRIEB)
    else Entfernausgang.Fertig(stand.ohne(kennung))

private fun istIpv4(text: String): Boolean {
    val teile = text.split(".")
    return teile.size == 4 && teile.all { teil ->
        teil.length in 1..3 && teil.all { it in '0'..'9' } && teil.toInt() <= 255
    }
}

// Aus Adresse und Port wird der Transport „zvt:tcp:adresse:port“; eine
// leere Adresse laesst das Terminal aus dem Backoffice gelten.
fun terminalAusFeldern(ip: String, port: String): Terminalausgang {
    val adresse = ip.trim()
    // An empty transport marks the terminal as taken from the back office, so the port field is
    // ignored.
    if (adresse.isEmpty()) return Terminalausgang.Gut("")
    if (!istIpv4(adresse)) {
        return Terminalausgang.Absage(
            "„$adresse“ ist keine IP-Adresse — erwartet wird z. B. 192.168.1.40",
        )
    }
    val p = port.trim().ifEmpty { TERMINAL_VORGABEPORT.toString() }
    val transport = "zvt:tcp:$adresse:$p"
    if (leseZvtZiel(transport) == null) {
        return Terminalausgang.Absage(
            "„$p“ ist kein gültiger Port — erlaubt sind 1 bis 65535",
        )
    }
    return Terminalausgang.Gut(transport)
}

// Port, wenn das Feld leer bleibt.
const val TERMINAL_VORGABEPORT = 25690

const val TERMINAL_ANTWORTET = "✓ Terminal antwortet"
const val TERMINAL_ANTWORTET_NICHT =
    "✗ Terminal antwortet nicht — Adresse, Port und WLAN prüfen; am Terminal muss ZVT über Netzwerk eingeschaltet sein"
const val TERMINAL_KEINE_IP =
    "Erst eine IP-Adresse eintragen — ohne gilt das Terminal aus dem Backoffice."

/**
 * terminalIp and terminalPort fill the fields back from a stored transport. An unreadable or empty
 * transport gives an empty IP and the default port.
 */
fun terminalIp(transport: String): String = leseZvtZiel(transport)?.first.orEmpty()

fun terminalPort(transport: String): String =
    (leseZvtZiel(transport)?.second ?: TERMINAL_VORGABEPORT).toString()

fun terminalProbeText(erreichbar: Boolean): String =
    if (erreichbar) TERMINAL_ANTWORTET else TERMINAL_ANTWORTET_NICHT

private const val VON_HAND = "der Drucker lässt sich von Hand eintragen, Format net:adresse:9100"

// Eingebauter Drucker zuerst, dann Drucker am USB-Kabel, dann die im Netz gefundenen.
fun alsDruckerzeilen(
    funde: Druckerfunde,
    amKabel: List<UsbGeraetezeile> = emptyList(),
    eingebaut: Boolean = false,
): List<Druckerzeile> {
    // USB-Schnittstellenklasse 7: Drucker
    val usb = amKabel.filter { it.schnittstellenklassen.contains(KLASSE_DRUCKER) }.map { alsUsbFund(it) }
    // The built-in printer is listed only when the caller reports one, and always first.
    val intern = if (eingebaut) listOf(Druckerzeile(MASKE_EINGEBAUT, ZIEL_EINGEBAUT)) else emptyList()
    return intern + usb + funde.netz.map { Druckerzeile("${it.anzeige}  ${it.adresse}", it.ziel) }
}

fun suchergebnis(
    amKabel: List<UsbGeraetezeile> = emptyList(),
    eingebaut: Boolean = false,
    suche: () -> Druckerfunde,
): Suchergebnis {
    // Any exception from the search ends it with no rows and names the exception class, so the
    // screen still offers manual entry.
    val funde = try {
        suche()
    } catch (e: Exception) {
        return Suchergebnis(
            emptyList(),
            "die Suche ist unerwartet fehlgeschlagen (${e.javaClass.simpleName}) — $VON_HAND",
        )
    }
    val zeilen = alsDruckerzeilen(funde, amKabel, eingebaut)
    // An empty list only arises when there is no built-in printer, no USB device with the printer
    // class and no network find.
    if (zeilen.isEmpty()) {
        return Suchergebnis(zeilen, "nichts gefunden — $VON_HAND")
    }
    return Suchergebnis(
        zeilen,
        "${zeilen.size} gefunden — die Liste kann unvollständig sein; " +
            "wer seinen Drucker nicht sieht, sucht erneut oder trägt ihn von Hand ein",
    )
}

// null, wenn sich das Druckziel lesen laesst, sonst der Satz dazu.
fun probeVorbefund(roh: String): String? =
    try {
        // The parsed target is discarded, because the call only serves to see whether GeraetFehlt
        // is thrown.
        alsDruckziel(roh)
        null
    } catch (fehlt: GeraetFehlt) {
        alsSatz(fehlt)
    }

const val STATUS_BEREIT = "ready"
const val STATUS_UNERREICHBAR = "unreachable"
const val PROBE_ANTWORTET = "✓ Drucker antwortet"
const val PROBE_ANTWORTET_NICHT = "✗ Drucker antwortet nicht"

/**
 * Any other status is shown verbatim.
 */
fun probeText(status: String): String = when (status) {
    // Only these two status strings are mapped; anything else is shown verbatim inside a support
    // note.
    STATUS_BEREIT -> PROBE_ANTWORTET
    STATUS_UNERREICHBAR -> PROBE_ANTWORTET_NICHT
    else -> "unerwartete Antwort der Probe: „$status“ — bitte den Support verständigen"
}

// Die Meldung des Fehlers, ohne Meldung ein Ersatzsatz.
private fun alsSatz(e: GeraetFehlt): String =
    e.message?.takeIf { it.isNotBlank() }
        ?: "die Einstellung wurde nicht übernommen, ein Grund wurde nicht mitgeliefert — bitte den Support verständigen"

// Fuehrt den Speicherversuch aus und macht aus jedem Fehler einen Satz fuer die Maske.
fun speicherAusgang(versuch: () -> Unit): Speicherausgang =
    try {
        // A GeraetFehlt is caught first and keeps its own sentence. Any other Exception is
        // reported with its class name and message, which may be empty.
        versuch()
        Speicherausgang.Fertig
    } catch (fehlt: GeraetFehlt) {
        Speicherausgang.Absage(alsSatz(fehlt))
    } catch (unbekannt: Exception) {
        Speicherausgang.Absage(
            "das Speichern ist unerwartet fehlgeschlagen " +
                "(${unbekannt.javaClass.simpleName}: ${unbekannt.message.orEmpty()}) — " +
                "es wurde nichts übernommen, bitte den Support verständigen",
        )
    }
