// Stand-in for the Sunmi printer library (the built-in printer service of Sunmi devices), which
// no package registry serves. Only the members SunmiDrucker calls; see README, "stubs/".
package com.sunmi.peripheral.printer

/** Die Quittung des Druckdienstes zu einem Befehl. */
abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}
