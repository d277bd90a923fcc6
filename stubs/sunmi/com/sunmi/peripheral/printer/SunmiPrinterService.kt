// Stand-in for the Sunmi printer library (the built-in printer service of Sunmi devices), which
// no package registry serves. Only the members SunmiDrucker calls; see README, "stubs/".
package com.sunmi.peripheral.printer

import android.os.RemoteException

/** Der verbundene Druckdienst; jeder Aufruf kann mit [RemoteException] abreißen. */
interface SunmiPrinterService {
    /** Der Zustandscode des Druckers: 1 bereit, 505 kein Drucker, sonst ein Befund. */
    @Throws(RemoteException::class) fun updatePrinterState(): Int
    @Throws(RemoteException::class) fun sendRAWData(data: ByteArray, callback: InnerResultCallback?)
    @Throws(RemoteException::class) fun openDrawer(callback: InnerResultCallback?)
}
