// Stand-in for the Sunmi printer library (the built-in printer service of Sunmi devices), which
// no package registry serves. Only the members SunmiDrucker calls; see README, "stubs/".
package com.sunmi.peripheral.printer

import android.content.Context

/**
 * Bindet den Druckdienst. Auf diesem Rechner gibt es keinen eingebauten Drucker: bindService
 * antwortet false, bis [setzePlatzhalter] einen Platzhalterdrucker eingesetzt hat.
 */
class InnerPrinterManager private constructor() {

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val drucker = platzhalter ?: return false
        callback.onConnected(drucker)
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        callback.onDisconnected()
    }

    companion object {
        private val einziger = InnerPrinterManager()

        @Volatile private var platzhalter: PlatzhalterDrucker? = null

        @JvmStatic fun getInstance(): InnerPrinterManager = einziger

        /** Setzt den Drucker ein, den bindService verbindet; null nimmt ihn wieder heraus. */
        @JvmStatic fun setzePlatzhalter(drucker: PlatzhalterDrucker?) {
            platzhalter = drucker
        }
    }
}
