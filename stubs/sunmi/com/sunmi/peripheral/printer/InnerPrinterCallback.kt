// Stand-in for the Sunmi printer library (the built-in printer service of Sunmi devices), which
// no package registry serves. Only the members SunmiDrucker calls; see README, "stubs/".
package com.sunmi.peripheral.printer

/** Meldet, wann der Druckdienst verbunden und wieder getrennt ist. */
abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
