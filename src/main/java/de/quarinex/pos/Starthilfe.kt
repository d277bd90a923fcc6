package de.quarinex.pos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Startet die Kasse von selbst, wenn das Geraet hochgefahren ist.
 */
class Starthilfe : BroadcastReceiver() {
    override fun onReceive(zusammenhang: Context, absicht: Intent) {
        // Any other broadcast is ignored, so only a completed boot starts the register.
        if (absicht.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            zusammenhang.startActivity(
                // NEW_TASK: ein Empfaenger hat keine Aufgabe, aus der heraus gestartet wird.
                Intent(zusammenhang, KasseActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // A failed start is logged and swallowed, so the receiver never throws during boot.
            Log.w("QuarinexKasse", "Autostart nach dem Hochfahren war nicht moeglich", e)
        }
    }
}
