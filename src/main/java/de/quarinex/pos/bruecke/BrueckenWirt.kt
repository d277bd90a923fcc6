package de.quarinex.pos.bruecke

import de.quarinex.pos.zvt.Zahlungsergebnis
import de.quarinex.pos.zvt.Zahlungsstatus
import de.quarinex.pos.zvt.ZvtZahlung
import de.quarinex.pos.zvt.leseZvtZiel
import de.quarinex.pos.zvt.terminalErreichbar

import kotlin.io.encoding.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Die Wirt-Seite der Brücke: beantwortet jede JSON-Anfrage der geladenen Seite mit genau einer
 * Antwort. Geprüft wird nur die Herkunft der Seite, nicht was sie vorhat. [geraete] führt Druck,
 * Lade und Druckersuche aus, [einstellungen] liefert die gemerkte Einrichtung.
 *
 * [spaeteAntwort] liefert das Ergebnis einer Kartenzahlung nach, sobald es steht.
 */
class BrueckenWirt(
    private val geraete: Geraete,
    private val einstellungen: () -> Einstellungen,
    private val herkunftPasst: () -> Boolean,
    private val protokolliere: (kommando: String, grund: Throwable) -> Unit = { _, _ -> },
    private val speichereEinstellungen: (Einstellungen) -> Unit = {
        throw GeraetFehlt("Einstellungen lassen sich in dieser Fassung noch nicht speichern")
    },
    private val spaeteAntwort: (json: String) -> Unit = {},
) {
    /**
     * Die im Augenblick laufende Kartenbuchung. Höchstens eine läuft: ein zweiter
     * `payCard` wird abgewiesen, statt ein zweites Mal das Terminal anzusprechen.
     */
    @Volatile private var laufendeZahlung: ZvtZahlung? = null

    /**
     * Beantwortet eine Anfrage aus der Leitung — keine Anfrage reißt sie ab. Fehler werden
     * protokolliert und als Fehlerantwort gemeldet, nie weitergeworfen.
     *
     * Bei `payCard` ist die unmittelbare Antwort leer; das Ergebnis folgt über [spaeteAntwort].
     */
    fun beantworte(nachrichtJson: String): String {
        // id und kommando stehen erst nach dem Parsen — wer ein unbekanntes kommando nennt,
        // bekommt es mit eben dieser id zurück. Wurde nichts zugeordnet, antwortet id 0.
        var id = 0
        // Starts empty so that a parse failure still passes a command name to the logger.
        var kommando = ""
        return try {
            // If the message is not valid JSON or is not an object, this throws; the catch then
            // answers with id 0.
            val nachricht = Json.parseToJsonElement(nachrichtJson).jsonObject
            // If the id is missing, null or not an integer, it becomes 0, so the reply cannot be
            // matched to a specific request.
            id = nachricht["id"]?.jsonPrimitive?.intOrNull ?: 0
            kommando = nachricht["cmd"]?.jsonPrimitive?.textOrNull().orEmpty()
            // The origin is checked after id parsing so the refusal carries the request's id, and
            // before any command, even read-only ones, runs.
            if (!herkunftPasst()) return fehler(id, HERKUNFT_PASST_NICHT)
            when (kommando) {
            "getSettings" -> {
                // Die gemerkten Einstellungen, ohne Geräteverkehr.
                val e = einstellungen()
                buildJsonObject {
                    put("id", id); put("ok", true)
                    put("printer", e.drucker)
                    put("drawerPin", e.ladePin)
                    put("serverUrl", e.serverUrl)
                    // Any stored receipt route other than exactly "qr" is reported to the page as
                    // "printer".
                    put("receipt", if (e.belegweg == "qr") "qr" else "printer")
                    put("terminal", e.terminal)
                }.toString()
            }
            "openDrawer" -> {
                geraete.oeffneLade()
                gut(id)
            }
            "print" -> {
                // Invalid Base64 makes decode throw, which ends in the generic UNERWARTET reply
                // rather than a print.
                val bytes = nachricht["bytesB64"]?.jsonPrimitive?.textOrNull().orEmpty()
                // A blank printer name is treated like a missing one and passed on as null.
                val drucker = nachricht["drucker"]?.jsonPrimitive?.textOrNull()?.ifBlank { null }
                geraete.drucke(Base64.decode(bytes), drucker)
                gut(id)
            }
            "discoverPrinters" -> {
                val funde = geraete.sucheDrucker()
                buildJsonObject {
                    put("id", id); put("ok", true)
                    put("lokal", buildJsonArray { funde.lokal.forEach { add(it) } })
                    put("netz", buildJsonArray {
                        funde.netz.forEach { f ->
                            add(buildJsonObject {
                                put("anzeige", f.anzeige)
                                put("adresse", f.adresse)
                                put("port", f.port)
                                put("ziel", f.ziel)
                            })
                        }
                    })
                }.toString()
            }
            "payCard" -> {
                // A missing or non-integer amount becomes 0 and is refused a few lines below, but
                // only after the target has been read.
                val betrag = nachricht["amountCents"]?.jsonPrimitive?.longOrNull ?: 0L
                // Das Ziel des Terminals reist im Kommando mit. Trägt es keines: abgewiesen.
                val (terminal, port) = leseZvtZiel(nachricht["transport"]?.jsonPrimitive?.textOrNull())
                    ?: return nichtVerfuegbar(id)
                // Zero and negative amounts never reach the terminal.
                if (betrag <= 0L) return nichtVerfuegbar(id)
                // Hält eine Buchung schon das Terminal, wird keine zweite gestartet.
                if (laufendeZahlung != null) return nichtVerfuegbar(id)
                // Die Buchung läuft in einem eigenen Faden; ihr Ergebnis kommt über spaeteAntwort,
                // die unmittelbare Antwort bleibt leer.
                starteZahlung(id, betrag, terminal, port)
                ""
            }
            "paymentStatus" -> {
                // Ist das Terminal erreichbar?
                val ziel = leseZvtZiel(nachricht["transport"]?.jsonPrimitive?.textOrNull())
                // Without a readable target the terminal is reported unreachable, and no
                // connection is attempted.
                val ok = ziel != null && terminalErreichbar(ziel.first, ziel.second)
                buildJsonObject {
                    put("id", id); put("ok", true)
                    put("terminal", if (ok) "ready" else "unreachable")
                }.toString()
            }
            "cancelCard" -> {
                // Bricht eine laufende Zahlung ab; ohne laufende Zahlung geschieht nichts.
                laufendeZahlung?.brichAb()
                gut(id)
            }
            "saveSettings" -> {
                // Gemerkt werden Drucker, Laden-Pin und Serveradresse; der Rest bleibt bei seinen Vorgaben.
                val printer = nachricht["printer"]?.jsonPrimitive?.textOrNull().orEmpty()
                // Falls back to pin 2 when drawerPin is missing or not an integer.
                val drawerPin = nachricht["drawerPin"]?.jsonPrimitive?.intOrNull ?: 2
                val serverUrl = nachricht["serverUrl"]?.jsonPrimitive?.textOrNull().orEmpty()
                // With the default saver this throws GeraetFehlt, so the page shows its message
                // word for word.
                speichereEinstellungen(Einstellungen(printer, drawerPin, serverUrl))
                gut(id)
            }
            // Eine Waage wird nicht unterstützt: die Antwort meldet sie stets als nicht verfügbar.
            "weigh" -> buildJsonObject { put("id", id); put("ok", true); put("status", "unavailable") }.toString()
            "status" -> buildJsonObject { put("id", id); put("ok", true); put("printer", geraete.druckerStatus()) }.toString()
            else -> fehler(id, "unbekanntes Kommando: $kommando")
            }
        } catch (t: Exception) {
            // Ein Absturz beendet diesen einen Vorgang mit Grund — nicht das Programm: die Verbindung
            // bleibt offen, und die nächste Anfrage wird angenommen.
            fehlerAntwort(id, kommando, t)
        } catch (t: LinkageError) {
            // Auch Bindungsfehler werden als Fehlerantwort gemeldet.
            fehlerAntwort(id, kommando, t)
        }
    }

    /** Protokolliert den Grund und meldet ihn der Seite — ein Fehler beim Protokollieren wird übergangen. */
    private fun fehlerAntwort(id: Int, kommando: String, grund: Throwable): String {
        // A logger that throws must not replace the reply, so its failure is swallowed and the
        // error reply still goes out.
        try {
            protokolliere(kommando, grund)
        } catch (zweiterGrund: Throwable) {
        }
        return fehler(id, alsBedienertext(grund))
    }

    /** Die Meldung eines [GeraetFehlt] liest der Bediener wörtlich — der Rest wird zur Umschreibung. */
    private fun alsBedienertext(grund: Throwable): String =
        when (grund) {
            is GeraetFehlt -> grund.message ?: UNERWARTET
            else -> UNERWARTET
        }

    /** Die Antwort, wenn eine Kartenzahlung nicht möglich ist. */
    private fun nichtVerfuegbar(id: Int): String =
        buildJsonObject { put("id", id); put("ok", false); put("status", "unavailable") }.toString()

    /**
     * Führt eine Buchung in einem eigenen Daemon-Faden aus, damit die Seite nicht darauf warten
     * muss. Die Antwort folgt, wenn die Abrechnung steht, über [spaeteAntwort].
     */
    private fun starteZahlung(id: Int, betragCent: Long, host: String, port: Int) {
        // The payment is recorded before the thread starts, so a following payCard is refused and
        // cancelCard can reach it.
        val zahlung = ZvtZahlung(host, port)
        laufendeZahlung = zahlung
        Thread {
            val ergebnis = try {
                zahlung.zahle(betragCent)
            } catch (t: Throwable) {
                // Jeder Fehlschlag wird protokolliert und als FEHLER gemeldet.
                protokolliere("payCard", t)
                // A failed payment carries the requested amount but no receipt, so the late reply
                // has no receipt object.
                Zahlungsergebnis(Zahlungsstatus.FEHLER, betragCent)
            } finally {
                // The slot is cleared before the late reply is sent, even when zahle throws.
                laufendeZahlung = null
            }
            spaeteAntwort(alsKartenantwort(id, ergebnis))
        }.apply { isDaemon = true; name = "zvt-zahlung" }.start()
    }

    /** Der Beleg enthält nur die Felder, die das Terminal mitgeschickt hat. */
    private fun alsKartenantwort(id: Int, e: Zahlungsergebnis): String =
        buildJsonObject {
            // Only success sets ok to true. Declined, cancelled and timed-out payments are
            // reported with ok false and their own status.
            put("id", id); put("ok", e.status == Zahlungsstatus.ERFOLG)
            put("status", when (e.status) {
                Zahlungsstatus.ERFOLG -> "success"
                Zahlungsstatus.ABGELEHNT -> "declined"
                Zahlungsstatus.ABGEBROCHEN -> "cancelled"
                Zahlungsstatus.ZEITUEBERLAUF -> "timeout"
                Zahlungsstatus.FEHLER -> "error"
            })
            put("amountCents", e.betragCent)
            // Without a receipt the key is left out entirely. Inside it, each field is written
            // only when it is not null.
            e.beleg?.let { b ->
                put("receipt", buildJsonObject {
                    b.kartenmarke?.let { put("cardBrand", it) }
                    b.traceNummer?.let { put("traceNumber", it) }
                    b.terminalId?.let { put("terminalId", it) }
                    b.aid?.let { put("aid", it) }
                    b.belegtext?.let { put("receiptText", it) }
                })
            }
        }.toString()

    private fun gut(id: Int) = buildJsonObject { put("id", id); put("ok", true) }.toString()
    private fun fehler(id: Int, grund: String) =
        buildJsonObject { put("id", id); put("ok", false); put("error", grund) }.toString()
}

/**
 * Sent to the page in place of any command result when the origin check fails.
 */
internal const val HERKUNFT_PASST_NICHT =
    "die geladene Seite gehört nicht zur eingestellten Serveradresse"

/**
 * Every failure other than GeraetFehlt is shown with this text, so internal exception messages
 * never reach the operator.
 */
internal const val UNERWARTET =
    "der Vorgang ist unerwartet fehlgeschlagen — bitte erneut versuchen und sonst den Support verständigen"

/** Der Inhalt als Kotlin-Text — null, wenn das Element JSON-null ist. */
internal fun JsonPrimitive.textOrNull(): String? = if (this is JsonNull) null else content
