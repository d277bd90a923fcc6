// Stand-in for the Sunmi printer library (the built-in printer service of Sunmi devices), which
// no package registry serves. Only the members SunmiDrucker calls; see README, "stubs/".
package com.sunmi.peripheral.printer

import java.io.ByteArrayOutputStream

/**
 * Ein eingebauter Drucker für Läufe und Tests: meldet [zustand], behält die gesendeten Bytes und
 * zählt die Ladeimpulse; jeden Befehl bestätigt er mit onRunResult(true).
 */
class PlatzhalterDrucker(@Volatile var zustand: Int = 1) : SunmiPrinterService {

    private val empfangen = ByteArrayOutputStream()

    @Volatile var ladeImpulse = 0
        private set

    /** Alle bisher gesendeten Bytes. */
    @Synchronized fun gedruckt(): ByteArray = empfangen.toByteArray()

    override fun updatePrinterState(): Int = zustand

    @Synchronized override fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) {
        empfangen.write(data)
        callback?.onRunResult(true)
    }

    @Synchronized override fun openDrawer(callback: InnerResultCallback?) {
        ladeImpulse++
        callback?.onRunResult(true)
    }
}
