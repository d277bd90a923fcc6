/*
 * Builds a settings screen entirely in code for businesses and their server, receipt printer, cash
 * drawer pin, receipt route and card terminal. All edits go to the in-memory Profilstand in stand.
 * zeigeBetriebe and zeigeProfil redraw the fields from it. speichere serialises stand into an
 * in-memory Entwurf, lets Geraeteeinstellungen write the field values into that copy on a worker
 * thread, and adds the receipt route and terminal. Only then does it write the result to the real
 * preferences. It then restarts the process or closes the screen. Search, printer probe, terminal
 * test and saving all run through imHintergrund, which does the work off the UI thread and hands
 * the result back to it.
 */
package de.quarinex.pos

import android.content.Intent
import android.net.nsd.NsdManager
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity

import de.quarinex.pos.bruecke.Druckerfunde
import de.quarinex.pos.bruecke.Einstellungen
import de.quarinex.pos.bruecke.GeraetFehlt
import de.quarinex.pos.geraete.BELEGWEG_DRUCKER
import de.quarinex.pos.geraete.BELEGWEG_QR
import de.quarinex.pos.geraete.Entfernausgang
import de.quarinex.pos.geraete.Geraeteeinstellungen
import de.quarinex.pos.geraete.LADEPIN_ANSCHLUSS_2
import de.quarinex.pos.geraete.LADEPIN_ANSCHLUSS_5
import de.quarinex.pos.geraete.MASKE_ABBRECHEN
import de.quarinex.pos.geraete.MASKE_ANSCHLUSS_2
import de.quarinex.pos.geraete.MASKE_ANSCHLUSS_5
import de.quarinex.pos.geraete.MASKE_BELEG_DRUCKEN
import de.quarinex.pos.geraete.MASKE_BELEG_QR
import de.quarinex.pos.geraete.MASKE_BETRIEB
import de.quarinex.pos.geraete.MASKE_BETRIEB_ANLEGEN
import de.quarinex.pos.geraete.MASKE_BETRIEB_ENTFERNEN
import de.quarinex.pos.geraete.MASKE_BETRIEB_UMBENENNEN
import de.quarinex.pos.geraete.MASKE_BONDRUCKER
import de.quarinex.pos.geraete.MASKE_KARTENTERMINAL
import de.quarinex.pos.geraete.MASKE_KASSENLADE
import de.quarinex.pos.geraete.MASKE_KUNDENBELEG
import de.quarinex.pos.geraete.MASKE_NEUSTART_FEHLT
import de.quarinex.pos.geraete.MASKE_PROBE
import de.quarinex.pos.geraete.MASKE_PROBIERT
import de.quarinex.pos.geraete.MASKE_SERVER
import de.quarinex.pos.geraete.MASKE_SPEICHERN
import de.quarinex.pos.geraete.MASKE_SPEICHERT
import de.quarinex.pos.geraete.MASKE_SUCHEN
import de.quarinex.pos.geraete.MASKE_SUCHT
import de.quarinex.pos.geraete.MASKE_TERMINAL_IP
import de.quarinex.pos.geraete.MASKE_TERMINAL_PORT
import de.quarinex.pos.geraete.MASKE_TERMINAL_TESTEN
import de.quarinex.pos.geraete.MASKE_TERMINAL_TESTET
import de.quarinex.pos.geraete.MASKE_TITEL
import de.quarinex.pos.geraete.NetzGeraete
import de.quarinex.pos.geraete.NsdDruckersuche
import de.quarinex.pos.geraete.PrefsSpeicher
import de.quarinex.pos.geraete.Profil
import de.quarinex.pos.geraete.Profilspeicher
import de.quarinex.pos.geraete.Profilstand
import de.quarinex.pos.geraete.SERVERLISTE
import de.quarinex.pos.geraete.Schluesselspeicher
import de.quarinex.pos.geraete.Speicherausgang
import de.quarinex.pos.geraete.SunmiDrucker
import de.quarinex.pos.geraete.TERMINAL_KEINE_IP
import de.quarinex.pos.geraete.Terminalausgang
import de.quarinex.pos.geraete.UsbDrucker
import de.quarinex.pos.geraete.abschnittFuer
import de.quarinex.pos.geraete.alsBetriebszeilen
import de.quarinex.pos.geraete.alsServeradresse
import de.quarinex.pos.geraete.alsText
import de.quarinex.pos.geraete.brauchtNeustart
import de.quarinex.pos.geraete.entfernausgang
import de.quarinex.pos.geraete.neuesProfil
import de.quarinex.pos.geraete.probeText
import de.quarinex.pos.geraete.probeVorbefund
import de.quarinex.pos.geraete.speicherAusgang
import de.quarinex.pos.geraete.suchergebnis
import de.quarinex.pos.geraete.terminalAusFeldern
import de.quarinex.pos.geraete.terminalIp
import de.quarinex.pos.geraete.terminalPort
import de.quarinex.pos.geraete.terminalProbeText
import de.quarinex.pos.zvt.leseZvtZiel
import de.quarinex.pos.zvt.terminalErreichbar

import kotlin.concurrent.thread

/**
 * Die verborgenen Einstellungen: Betriebe, und für den gewählten Betrieb Server, Bondrucker,
 * Kassenlade, Kundenbeleg und Kartenterminal. Die Maske arbeitet auf einem Entwurf; erst
 * „Speichern“ legt ihn ab, und ein anderer Betrieb oder Server startet die App neu.
 */
class EinstellungenActivity : ComponentActivity() {

    /**
     * Works on the same preferences file the cashier uses; it is read once in onCreate and written
     * only at the end of a successful save.
     */
    private lateinit var profilspeicher: Profilspeicher
    /**
     * The editable state of all businesses; the business buttons and the selection only change
     * this field, never the storage.
     */
    private lateinit var stand: Profilstand
    /**
     * The profile that was active when the screen opened; after saving it is compared with the
     * stored one to decide whether a restart is needed.
     */
    private lateinit var anfang: Profil
    private lateinit var usb: UsbDrucker
    /**
     * The built-in printer is disconnected in onDestroy.
     */
    private lateinit var eingebauter: SunmiDrucker
    /**
     * Stays null when the system offers no NSD service; the printer search then gets empty network
     * finds.
     */
    private var suche: NsdDruckersuche? = null

    /**
     * All views are created in onCreate before zeigeBetriebe first reads them.
     */
    private lateinit var betriebe: RadioGroup
    private lateinit var betriebsname: EditText
    private lateinit var betriebMeldung: TextView
    private lateinit var abschnitt: TextView
    private lateinit var server: RadioGroup
    private lateinit var drucker: EditText
    private lateinit var funde: LinearLayout
    private lateinit var druckerMeldung: TextView
    private lateinit var anschluss: RadioGroup
    private lateinit var beleg: RadioGroup
    private lateinit var terminalIpFeld: EditText
    private lateinit var terminalPortFeld: EditText
    private lateinit var terminalMeldung: TextView
    private lateinit var speicherMeldung: TextView

    override fun onCreate(zustand: Bundle?) {
        super.onCreate(zustand)
        // Dieselbe Ablage wie die Kasse.
        profilspeicher = Profilspeicher(PrefsSpeicher(getSharedPreferences("quarinex-pos-geraete", MODE_PRIVATE)))
        // anfang is taken here, before any edit, so it reflects the stored state.
        stand = profilspeicher.lies()
        anfang = stand.aktivesProfil()
        usb = UsbDrucker(this)
        eingebauter = SunmiDrucker(this)
        // The safe cast gives null instead of an exception if the service is missing.
        suche = (getSystemService(NSD_SERVICE) as? NsdManager)?.let { NsdDruckersuche(it) }

        // 16 dp in pixels; for example, density 2.0 gives 32 px of padding on each side.
        val rand = (16 * resources.displayMetrics.density).toInt()
        val maske = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(rand, rand, rand, rand)
        }
        maske.addView(text(MASKE_TITEL, 22f))

        maske.addView(text(MASKE_BETRIEB))
        betriebe = RadioGroup(this)
        betriebsname = EditText(this).apply { hint = MASKE_BETRIEB }
        betriebMeldung = text("")
        maske.addView(betriebe)
        maske.addView(betriebsname)
        // The new profile is appended and made active at once, so the fields then show it.
        maske.addView(knopf(MASKE_BETRIEB_ANLEGEN) {
            val neu = neuesProfil(betriebsname.text.toString(), stand.profile)
            stand = Profilstand(stand.profile + neu, neu.kennung)
            zeigeBetriebe()
        })
        maske.addView(knopf(MASKE_BETRIEB_UMBENENNEN) {
            val name = betriebsname.text.toString()
            // Only the profile whose kennung matches the active one gets the new name, taken from
            // the field as typed.
            stand = stand.copy(profile = stand.profile.map { if (it.kennung == stand.aktivesProfil().kennung) it.umbenannt(name) else it })
            zeigeBetriebe()
        })
        maske.addView(knopf(MASKE_BETRIEB_ENTFERNEN) {
            // On Absage the reason is shown and stand stays unchanged.
            when (val ausgang = entfernausgang(stand, stand.aktivesProfil().kennung)) {
                is Entfernausgang.Absage -> betriebMeldung.text = ausgang.text
                is Entfernausgang.Fertig -> { stand = ausgang.stand; zeigeBetriebe() }
            }
        })
        maske.addView(betriebMeldung)

        abschnitt = text("", 20f)
        maske.addView(abschnitt)
        maske.addView(text(MASKE_SERVER))
        // Button positions follow the order of SERVERLISTE; zeigeProfil and speichere rely on
        // position equals list index.
        server = wahl(SERVERLISTE.map { it.name })
        maske.addView(server)

        maske.addView(text(MASKE_BONDRUCKER))
        drucker = EditText(this)
        funde = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        druckerMeldung = text("")
        maske.addView(drucker)
        maske.addView(knopf(MASKE_SUCHEN) { sucheDrucker() })
        maske.addView(knopf(MASKE_PROBE) { probiereDrucker() })
        maske.addView(druckerMeldung)
        maske.addView(funde)

        maske.addView(text(MASKE_KASSENLADE))
        // Index 0 stands for Anschluss 2 and index 1 for Anschluss 5; ladePin and zeigeProfil use
        // these positions.
        anschluss = wahl(listOf(MASKE_ANSCHLUSS_2, MASKE_ANSCHLUSS_5))
        maske.addView(anschluss)
        maske.addView(text(MASKE_KUNDENBELEG))
        // Index 0 stands for printing and index 1 for the QR code, as in zeigeProfil and
        // speichere.
        beleg = wahl(listOf(MASKE_BELEG_DRUCKEN, MASKE_BELEG_QR))
        maske.addView(beleg)

        maske.addView(text(MASKE_KARTENTERMINAL))
        maske.addView(text(MASKE_TERMINAL_IP))
        terminalIpFeld = EditText(this)
        maske.addView(terminalIpFeld)
        maske.addView(text(MASKE_TERMINAL_PORT))
        terminalPortFeld = EditText(this)
        maske.addView(terminalPortFeld)
        terminalMeldung = text("")
        maske.addView(knopf(MASKE_TERMINAL_TESTEN) { testeTerminal() })
        maske.addView(terminalMeldung)

        speicherMeldung = text("")
        maske.addView(knopf(MASKE_SPEICHERN) { speichere() })
        maske.addView(knopf(MASKE_ABBRECHEN) { finish() })
        maske.addView(speicherMeldung)

        setContentView(ScrollView(this).apply { addView(maske) })
        // Runs last because it fills the fields created above.
        zeigeBetriebe()
    }

    override fun onDestroy() {
        eingebauter.trenne()
        super.onDestroy()
    }

    /** Baut die Liste der Betriebe neu; der aktive ist gewählt. */
    private fun zeigeBetriebe() {
        val zeilen = alsBetriebszeilen(stand)
        // The listener is removed first, so rebuilding and checking the buttons do not fire it and
        // change stand.aktiv.
        betriebe.setOnCheckedChangeListener(null)
        betriebe.removeAllViews()
        zeilen.forEach { betriebe.addView(RadioButton(this).apply { text = it.beschriftung; id = View.generateViewId() }) }
        // If the active profile is not among the rows, the value is -1 and the choice is cleared.
        betriebe.gewaehlt = zeilen.indexOfFirst { it.kennung == stand.aktivesProfil().kennung }
        // The checked position maps back into zeilen; the listener switches the active business in
        // the draft and refills the fields.
        betriebe.setOnCheckedChangeListener { gruppe, _ ->
            zeilen.getOrNull(gruppe.gewaehlt)?.let { stand = stand.copy(aktiv = it.kennung); zeigeProfil() }
        }
        // Called here as well, because the listener is not active while the initial check is set.
        zeigeProfil()
    }

    /** Füllt die Felder mit den Werten des aktiven Betriebs. */
    private fun zeigeProfil() {
        val p = stand.aktivesProfil()
        betriebsname.setText(p.name)
        abschnitt.text = abschnittFuer(p.name)
        // Both addresses are compared after alsServeradresse. If no entry matches, -1 clears the
        // choice, and speichere then stores an empty serverUrl: getOrNull(-1) gives null, which
        // orEmpty turns into "".
        server.gewaehlt = SERVERLISTE.indexOfFirst { it.adresse == alsServeradresse(p.serverUrl) }
        drucker.setText(p.drucker)
        // Any pin other than LADEPIN_ANSCHLUSS_5 shows as Anschluss 2.
        anschluss.gewaehlt = if (p.ladePin == LADEPIN_ANSCHLUSS_5) 1 else 0
        beleg.gewaehlt = if (p.belegweg == BELEGWEG_QR) 1 else 0
        terminalIpFeld.setText(terminalIp(p.terminal))
        terminalPortFeld.setText(terminalPort(p.terminal))
    }

    private fun sucheDrucker() {
        // Earlier finds are removed before the new search starts.
        funde.removeAllViews()
        imHintergrund(druckerMeldung, MASKE_SUCHT, {
            // USB and built-in devices are listed first; the network search is passed as a
            // function, and without NSD it yields empty finds.
            suchergebnis(usb.angeschlossene(), eingebauter.vorhanden()) {
                suche?.suche() ?: Druckerfunde(emptyList(), emptyList())
            }
        }) { ergebnis ->
            druckerMeldung.text = ergebnis.meldung
            // Each find becomes a button that only copies its ziel into the printer field; nothing
            // is saved.
            ergebnis.zeilen.forEach { zeile -> funde.addView(knopf(zeile.bezeichnung) { drucker.setText(zeile.ziel) }) }
        }
    }

    private fun probiereDrucker() {
        val ziel = drucker.text.toString()
        // A non-null pre-check text is shown and ends the probe without touching any device.
        probeVorbefund(ziel)?.let { druckerMeldung.text = it; return }
        // The radio group is read here on the UI thread; the worker only gets the value.
        val pin = ladePin()
        imHintergrund(druckerMeldung, MASKE_PROBIERT, {
            // Fixed suppliers and an empty search make the probe check exactly the typed target
            // and pin, not a found device.
            NetzGeraete(
                eingestellterDrucker = { ziel },
                ladePin = { pin },
                suche = { Druckerfunde(emptyList(), emptyList()) },
                kabelErreichbar = { usb.erreichbar(it) },
                imGeraetErreichbar = { eingebauter.erreichbar() },
            ).druckerStatus()
        }) { druckerMeldung.text = probeText(it) }
    }

    private fun testeTerminal() {
        // Invalid field values are rejected before any network access.
        when (val t = terminalAusFeldern(terminalIpFeld.text.toString(), terminalPortFeld.text.toString())) {
            is Terminalausgang.Absage -> terminalMeldung.text = t.text
            is Terminalausgang.Gut -> {
                // Without a host and port from the transport, the test stops with
                // TERMINAL_KEINE_IP.
                val ziel = leseZvtZiel(t.transport) ?: run { terminalMeldung.text = TERMINAL_KEINE_IP; return }
                imHintergrund(terminalMeldung, MASKE_TERMINAL_TESTET, { terminalErreichbar(ziel.first, ziel.second) }) {
                    terminalMeldung.text = terminalProbeText(it)
                }
            }
        }
    }

    /** Legt den Entwurf ab; eine Absage speichert nichts. */
    private fun speichere() {
        // All view values are read here on the UI thread, because the work below runs on a worker
        // thread.
        val neu = Einstellungen(
            drucker = drucker.text.toString().trim(),
            ladePin = ladePin(),
            serverUrl = SERVERLISTE.getOrNull(server.gewaehlt)?.adresse.orEmpty(),
        )
        val belegweg = if (beleg.gewaehlt == 1) BELEGWEG_QR else BELEGWEG_DRUCKER
        val ip = terminalIpFeld.text.toString()
        val port = terminalPortFeld.text.toString()
        // The draft starts as a text copy of stand; all writes go to this copy, so a rejection
        // leaves the stored settings as they were.
        val entwurf = Entwurf(alsText(stand))
        imHintergrund(speicherMeldung, MASKE_SPEICHERT, {
            speicherAusgang {
                // An invalid terminal throws before anything is written, which ends the block.
                val terminal = when (val t = terminalAusFeldern(ip, port)) {
                    is Terminalausgang.Gut -> t.transport
                    is Terminalausgang.Absage -> throw GeraetFehlt(t.text)
                }
                // Server, Drucker und Pin prüft und setzt Geraeteeinstellungen im Entwurf.
                Geraeteeinstellungen(entwurf).schreibe(neu)
                // The draft is read back because Geraeteeinstellungen changes only its text.
                val fertig = Profilspeicher(entwurf).lies()
                // The receipt route and terminal are not part of Einstellungen and are set on the
                // active profile here.
                val aktiv = fertig.aktivesProfil().copy(belegweg = belegweg, terminal = terminal)
                // The only write to the real storage; it comes after every check.
                profilspeicher.schreibe(fertig.copy(profile = fertig.profile.map { if (it.kennung == aktiv.kennung) aktiv else it }))
            }
        }) { ausgang ->
            when (ausgang) {
                is Speicherausgang.Absage -> speicherMeldung.text = ausgang.text
                Speicherausgang.Fertig -> {
                    // The state is read back from storage, so the comparison uses what was
                    // actually stored.
                    val jetzt = profilspeicher.lies().aktivesProfil()
                    // A restart is needed only when brauchtNeustart finds a change in business or
                    // server between opening the screen and saving.
                    if (brauchtNeustart(anfang.kennung, jetzt.kennung, anfang.serverUrl, jetzt.serverUrl)) starteNeu() else finish()
                }
            }
        }
    }

    /** Neuer Prozess, damit Server und Web-Datenverzeichnis des Betriebs gelten. */
    private fun starteNeu() {
        // Without a launch component a message is shown and the process keeps running.
        val start = packageManager.getLaunchIntentForPackage(packageName)?.component
        if (start == null) {
            speicherMeldung.text = MASKE_NEUSTART_FEHLT
            return
        }
        // The task is started afresh with the launch activity; killing the own process makes that
        // start run in a new process.
        startActivity(Intent.makeRestartActivityTask(start))
        Process.killProcess(Process.myPid())
    }

    /**
     * Position 1 gives Anschluss 5; any other position, including -1 for no choice, gives
     * Anschluss 2.
     */
    private fun ladePin() = if (anschluss.gewaehlt == 1) LADEPIN_ANSCHLUSS_5 else LADEPIN_ANSCHLUSS_2

    /** Zeigt [lauftext], erledigt [arbeit] abseits des UI-Fadens und reicht das Ergebnis zurück. */
    private fun <T> imHintergrund(meldung: TextView, lauftext: String, arbeit: () -> T, danach: (T) -> Unit) {
        meldung.text = lauftext
        thread(isDaemon = true) {
            val ergebnis = arbeit()
            // The result goes back to the UI thread and is dropped if the screen was destroyed
            // meanwhile, so no views of a closed screen are touched.
            runOnUiThread { if (!isDestroyed) danach(ergebnis) }
        }
    }

    private fun text(inhalt: String, groesse: Float = 16f) = TextView(this).apply { text = inhalt; textSize = groesse }

    private fun knopf(beschriftung: String, aktion: () -> Unit) =
        Button(this).apply { text = beschriftung; setOnClickListener { aktion() } }

    /**
     * Each button gets a generated id, because gewaehlt selects buttons through check(id).
     */
    private fun wahl(namen: List<String>) = RadioGroup(this).apply {
        namen.forEach { addView(RadioButton(context).apply { text = it; id = View.generateViewId() }) }
    }

    /** Die Stelle des gewählten Knopfs, -1 ohne Wahl. */
    private var RadioGroup.gewaehlt: Int
        get() = indexOfChild(findViewById(checkedRadioButtonId))
        set(stelle) = if (stelle >= 0) check(getChildAt(stelle).id) else clearCheck()
}

/** Der Profilstand der Maske im Speicher: erst Speichern legt ihn in der Ablage ab. */
private class Entwurf(var text: String) : Schluesselspeicher {
    /**
     * Returns the whole text for whatever key is asked, and schreibe replaces the whole text.
     */
    override fun lies(schluessel: String): String = text
    override fun schreibe(schluessel: String, wert: String) {
        text = wert
    }
}
