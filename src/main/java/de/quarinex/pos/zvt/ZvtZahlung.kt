package de.quarinex.pos.zvt

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Wie lange nach einer erfolgreich gemeldeten Autorisierung ohne weitere Terminal-Aktivitaet
 *  noch auf den Abschluss gewartet wird. */
const val ERFOLG_NACHFRIST_MS = 15_000L

/**
 * This limit also applies to terminalErreichbar.
 */
private const val VERBINDEN_ZEITGRENZE_MS = 3_000

/** Zeitgrenze fuer die gesamte Abwicklung einer Zahlung. */
const val ZAHLUNG_ZEITGRENZE_MS = 120_000

private const val ABBRUCH_NACHLAUF_MS = 4_000L

/**
 * Wickelt eine Kartenzahlung gegen das Terminal ab: Registrierung, Autorisierung,
 * Abbruch. [verbinde] stellt die Verbindung zum Terminal her.
 */
class ZvtZahlung(
    private val host: String,
    private val port: Int,
    private val zeitgrenzeMs: Int = ZAHLUNG_ZEITGRENZE_MS,
    private val nachfristMs: Long = ERFOLG_NACHFRIST_MS,
    private val verbinde: () -> Socket = {
        Socket().apply { connect(InetSocketAddress(host, port), VERBINDEN_ZEITGRENZE_MS) }
    },
) {
    private enum class Phase { REGISTRIERUNG, AUTORISIERUNG }

    @Volatile private var abbruchGewuenscht = false

    @Volatile private var socket: Socket? = null

    /** Bricht die laufende Zahlung ab; darf aus einem anderen Thread aufgerufen werden. */
    fun brichAb() {
        abbruchGewuenscht = true
        // Without a connection only the flag is set. zahle sees it as soon as the connection
        // stands and ends before anything reaches the terminal.
        val s = socket ?: return
        try {
            s.getOutputStream().write(baueAbbruch())
            s.getOutputStream().flush()
        } catch (_: IOException) {
            // Verbindung schon weg – die Zahlungsschleife endet ueber den Abbruch-Nachlauf.
        }
    }

    /** Blockierend; liefert das Ergebnis der Zahlung. */
    fun zahle(
        betragCent: Long,
        aufZwischenstand: (String) -> Unit = {},
    ): Zahlungsergebnis {
        // The start is taken before connecting, so connect time counts against the overall time
        // limit.
        val start = System.currentTimeMillis()
        var phase = Phase.REGISTRIERUNG
        var puffer = ByteArray(0)
        var erfolg: Zahlungsergebnis? = null  // erfolgreiche Autorisierung, wartet nur noch den Nachlauf ab
        var letzterStatus: Zahlungsergebnis? = null  // letzter PT-Status-Info als Fallback
        var abbruchSeit: Long? = null
        val lesepuffer = ByteArray(4096)

        try {
            verbinde().use { s ->
                socket = s
                // Ein Abbruch waehrend des Verbindens fand noch keine Verbindung vor.
                if (abbruchGewuenscht) return Zahlungsergebnis(Zahlungsstatus.ABGEBROCHEN, betragCent)
                // The short read timeout wakes the loop at least every 250 ms, so the deadline,
                // grace-period and abort checks run even when the terminal is silent.
                s.soTimeout = 250
                val aus = s.getOutputStream()
                val ein = s.getInputStream()

                aus.write(baueRegistrierung())
                aus.flush()

                // This value is only read once erfolg is set, and it is set together with it.
                var letzteAktivitaet = 0L  // Zeitpunkt der letzten PT-Aktivitaet nach einem Erfolg
                while (true) {
                    if (System.currentTimeMillis() - start > zeitgrenzeMs) {
                        return erfolg ?: Zahlungsergebnis(Zahlungsstatus.ZEITUEBERLAUF, betragCent)
                    }
                    // Nach einem gemeldeten Erfolg nur noch die Nachfrist lang auf weitere Aktivitaet warten
                    if (erfolg != null && System.currentTimeMillis() - letzteAktivitaet > nachfristMs) {
                        return erfolg
                    }
                    // Abbruch eigenmaechtig beenden, falls das Terminal nicht mehr antwortet
                    if (abbruchGewuenscht && abbruchSeit == null) {
                        abbruchSeit = System.currentTimeMillis()
                    }
                    val ab = abbruchSeit
                    // If the terminal does not confirm the abort within ABBRUCH_NACHLAUF_MS, the
                    // payment ends as aborted unless a success was already recorded.
                    if (ab != null && System.currentTimeMillis() - ab > ABBRUCH_NACHLAUF_MS) {
                        return erfolg ?: Zahlungsergebnis(Zahlungsstatus.ABGEBROCHEN, betragCent)
                    }

                    val n =
                        try {
                            ein.read(lesepuffer)
                        } catch (_: SocketTimeoutException) {
                            // kein Traffic – Schleife laeuft weiter gegen die Zeitgrenze
                            continue
                        }
                    if (n < 0) {
                        // Terminal hat die Verbindung geschlossen
                        return erfolg ?: letzterStatus ?: Zahlungsergebnis(Zahlungsstatus.FEHLER, betragCent)
                    }
                    // Bytes of an incomplete APDU stay in the buffer until the next read completes
                    // it.
                    puffer += lesepuffer.copyOfRange(0, n)

                    buffer@ while (true) {
                        val apdu = liesApdu(puffer) ?: break@buffer
                        puffer = apdu.rest
                        // Answering the terminal's own acknowledgement would make both sides
                        // acknowledge each other endlessly.
                        if (apdu.ctrl == Ctrl(0x80, 0x00)) continue  // Quittung des Terminals nicht quittieren
                        aus.write(ACK)
                        aus.flush()
                        // After a reported success, every further APDU pushes the end of the grace
                        // period back.
                        if (erfolg != null) letzteAktivitaet = System.currentTimeMillis()
                        when (apdu.ctrl) {
                            Ctrls.ZWISCHENSTATUS -> {
                                // Das erste Datenbyte bestimmt den Hinweistext
                                aufZwischenstand(zwischentext(apdu.daten))
                            }
                            Ctrls.STATUS_INFORMATION -> {
                                // Nach bereits gemeldetem Erfolg ignorieren: Erfolg und Beleg bleiben unveraendert
                                if (erfolg != null) continue@buffer
                                val info = zerlegeStatusInformation(apdu.daten)
                                // Eine erfolgreiche Status-Info waehrend der Registrierung ist kein Zahlungsende
                                if (info.ergebnisCode == Ergebnis.ERFOLG && phase == Phase.REGISTRIERUNG) continue@buffer
                                val status =
                                    when (info.ergebnisCode) {
                                        Ergebnis.ERFOLG -> Zahlungsstatus.ERFOLG
                                        Ergebnis.ABGEBROCHEN -> Zahlungsstatus.ABGEBROCHEN
                                        else -> Zahlungsstatus.ABGELEHNT
                                    }
                                letzterStatus = Zahlungsergebnis(status, betragCent, info.beleg, alsHex(apdu.daten))
                                // Erfolgreiche Autorisierung: Ergebnis festhalten und nur noch den Nachlauf abwarten
                                if (letzterStatus.status == Zahlungsstatus.ERFOLG && phase == Phase.AUTORISIERUNG) {
                                    letzteAktivitaet = System.currentTimeMillis()
                                    // Only a success during authorization is kept. Every later
                                    // exit returns it in preference to timeout, abort or error.
                                    erfolg = letzterStatus
                                }
                                // Abbruch: sofort beenden
                                if (letzterStatus.status == Zahlungsstatus.ABGEBROCHEN) return letzterStatus
                            }
                            Ctrls.ABSCHLUSS -> {
                                if (phase == Phase.REGISTRIERUNG) {
                                    phase = Phase.AUTORISIERUNG
                                    aus.write(baueAutorisierung(betragCent))
                                    aus.flush()
                                    // Any registration status is dropped, so it can never be
                                    // returned as the authorization result.
                                    letzterStatus = null
                                } else {
                                    // A completion during authorization ends the payment: success
                                    // first, else the last status, else an error.
                                    return erfolg ?: letzterStatus ?: Zahlungsergebnis(Zahlungsstatus.FEHLER, betragCent)
                                }
                            }
                            // Abbruch-Meldung des Terminals
                            Ctrl(0x06, 0x1E) -> return erfolg ?: Zahlungsergebnis(Zahlungsstatus.ABGEBROCHEN, betragCent)
                            else -> Unit
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // Verbindung gescheitert oder abgerissen
        } catch (_: RuntimeException) {
            // Fehler beim Verbinden oder bei der Abwicklung
        } finally {
            // Once cleared, a later brichAb call writes nothing to the closed connection.
            socket = null
            // Der Abbruch gilt nur dieser Zahlung; ein spaeterer zahle-Aufruf beginnt ohne ihn.
            abbruchGewuenscht = false
        }
        // Ohne gemeldeten Erfolg gilt die Zahlung als fehlgeschlagen
        return erfolg ?: Zahlungsergebnis(Zahlungsstatus.FEHLER, betragCent)
    }
}

private fun zwischentext(daten: ByteArray): String {
    // Empty data gives null and therefore the generic hint.
    return when (daten.firstOrNull()) {
        0x0A.toByte() -> "Bitte Karte einstecken oder vorhalten"
        else -> "Bitte den Anweisungen am Terminal folgen"
    }
}

/**
 * For example, bytes 0x0A and 0xFF give "0a ff".
 */
private fun alsHex(b: ByteArray): String = b.joinToString(" ") { "%02x".format(it.toInt() and 0xff) }

/** "zvt:tcp:host:port" -> (host, port); null bei unbrauchbarer Terminal-Referenz. */
fun leseZvtZiel(transport: String?): Pair<String, Int>? {
    // For example, "zvt:tcp:kasse1:20007" gives ("kasse1", 20007). A host that contains colons
    // yields more than four parts and is rejected.
    val teile = transport?.trim()?.split(":") ?: return null
    if (teile.size != 4 || !teile[0].equals("zvt", ignoreCase = true) ||
        !teile[1].equals("tcp", ignoreCase = true)
    ) {
        return null
    }
    val host = teile[2]
    val port = teile[3].toIntOrNull() ?: return null
    if (host.isBlank() || port !in 1..65535) return null
    return host to port
}

/** Erreichbarkeitstest ohne Registrierung. */
fun terminalErreichbar(host: String, port: Int): Boolean =
    try {
        Socket().use { it.connect(InetSocketAddress(host, port), VERBINDEN_ZEITGRENZE_MS) }
        true
    } catch (_: IOException) {
        false
    }
