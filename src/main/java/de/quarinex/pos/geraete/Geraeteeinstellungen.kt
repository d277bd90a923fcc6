package de.quarinex.pos.geraete

import de.quarinex.pos.bruecke.Einstellungen
import de.quarinex.pos.bruecke.GeraetFehlt

/**
 * Liest und schreibt die Geräteeinstellungen (Server, Drucker, Lade-Pin,
 * Belegweg, Terminal) über das aktive Profil.
 */
class Geraeteeinstellungen(private val speicher: Schluesselspeicher) {

    private val profile = Profilspeicher(speicher)

    fun lies(): Einstellungen {
        val p = profile.lies().aktivesProfil()
        return Einstellungen(
            drucker = p.drucker,
            ladePin = p.ladePin,
            serverUrl = p.serverUrl,
            belegweg = p.belegweg,
            terminal = p.terminal,
        )
    }

    /**
     * A rejected server or Lade-Pin throws before anything is read or written, so the stored
     * settings stay unchanged.
     */
    fun schreibe(neu: Einstellungen) {
        // Nur Server aus der Serverliste werden übernommen; sonst wird gar
        // nichts gespeichert.
        if (neu.serverUrl.isNotBlank() && SERVERLISTE.none { it.adresse == neu.serverUrl }) {
            throw GeraetFehlt("dieser Server steht nicht zur Auswahl — es wurde nichts übernommen, auch der Drucker nicht")
        }

        // Nur die erlaubten Lade-Pins werden angenommen.
        if (neu.ladePin !in ERLAUBTE_LADEPINS)
            throw GeraetFehlt("der Lade-Pin muss 2 oder 5 sein")

        // Eine angegebene Druckeradresse wird vorab geprüft; ein leerer
        // Drucker bleibt ungeprüft.
        if (neu.drucker.isNotBlank()) alsDruckziel(neu.drucker)

        // Gespeichert wird immer im aktiven Profil.
        val stand = profile.lies()
        val aktiv = stand.aktivesProfil()
        // Belegweg and terminal are not taken from neu; they keep the active profile's stored
        // values.
        val geaendert = aktiv.copy(
            drucker = neu.drucker,
            ladePin = neu.ladePin,
            // Ein leeres Server-Feld behält den bisherigen Server.
            serverUrl = neu.serverUrl.ifBlank { aktiv.serverUrl },
        )
        // Only the profile with the active kennung is replaced; other profiles and the rest of
        // stand stay as read.
        profile.schreibe(stand.copy(
            profile = stand.profile.map { if (it.kennung == aktiv.kennung) geaendert else it },
        ))
    }
}
