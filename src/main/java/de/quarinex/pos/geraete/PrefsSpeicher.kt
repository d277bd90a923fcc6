package de.quarinex.pos.geraete

import android.content.SharedPreferences

import de.quarinex.pos.bruecke.GeraetFehlt

/**
 * [Schluesselspeicher] über die App-[SharedPreferences]. Geschrieben wird synchron per `commit`; schlägt das fehl,
 * wird [GeraetFehlt] geworfen.
 */
class PrefsSpeicher(private val prefs: SharedPreferences) : Schluesselspeicher {

    /**
     * A missing key yields null, never a default value.
     */
    override fun lies(schluessel: String): String? = prefs.getString(schluessel, null)

    override fun schreibe(schluessel: String, wert: String) {
        // commit blocks until written and reports failure as false; apply would give no result to
        // check.
        if (!prefs.edit().putString(schluessel, wert).commit()) {
            throw GeraetFehlt("die Einstellung ließ sich nicht auf dem Gerät ablegen — bitte den Speicherplatz prüfen")
        }
    }
}
