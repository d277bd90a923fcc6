package de.quarinex.pos

import android.content.Context
import android.os.Build

import de.quarinex.pos.geraete.ABSTURZ_DATEI
import de.quarinex.pos.geraete.alsAbsturzbericht

import java.io.File

/**
 * Schreibt einen nicht gefangenen Absturz als Bericht in [datei] und reicht ihn dann an den
 * Behandler weiter, der vorher galt. Den Bericht zeigt die Kasse beim nächsten Start.
 */
class Absturzschreiber(
    private val datei: File,
    private val weiter: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(faden: Thread, fehler: Throwable) {
        try {
            datei.writeText(
                alsAbsturzbericht(
                    fehler, BuildConfig.VERSION_NAME, "${Build.MANUFACTURER} ${Build.MODEL}",
                    Build.VERSION.RELEASE, faden.name,
                ),
            )
        } catch (e: Exception) {
            // Ohne Bericht geht der Absturz trotzdem weiter.
        }
        weiter?.uncaughtException(faden, fehler)
    }

    companion object {
        /** Meldet den Schreiber an; ein schon angemeldeter wird ersetzt, nicht verkettet. */
        fun richteEin(zusammenhang: Context) {
            val vorher = Thread.getDefaultUncaughtExceptionHandler()
            val weiter = if (vorher is Absturzschreiber) vorher.weiter else vorher
            Thread.setDefaultUncaughtExceptionHandler(
                Absturzschreiber(File(zusammenhang.filesDir, ABSTURZ_DATEI), weiter),
            )
        }
    }
}
