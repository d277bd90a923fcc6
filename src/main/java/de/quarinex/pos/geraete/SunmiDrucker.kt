package de.quarinex.pos.geraete

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import de.quarinex.pos.bruecke.GeraetFehlt
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bindet den Sunmi-Druckdienst dieses Geräts (SunmiPrinterService) und druckt den Bon auf den eingebauten Drucker.
 * Lässt sich der Dienst nicht binden, hat das Gerät keinen eingebauten Drucker.
 *
 * Gedruckt wird der fertige Bon-Strom als rohe Bytes über `sendRAWData`.
 *
 * Jeder Befehl wartet auf die Quittung des Dienstes (onRunResult bzw. onRaiseException); erst sie sagt, ob der
 * Drucker den Befehl angenommen hat.
 */
class SunmiDrucker(zusammenhang: Context) {
    private val app = zusammenhang.applicationContext
    @Volatile private var dienst: SunmiPrinterService? = null
    @Volatile private var gebunden = false
    private val sperre = Object()

    private val verbindung = object : InnerPrinterCallback() {
        override fun onConnected(s: SunmiPrinterService) {
            dienst = s
            // dienst is set before the notify, and notifyAll needs the lock, so a waiter in
            // warteAufDienst either sees the service when it checks or is already in wait(). No
            // wake-up is lost.
            synchronized(sperre) { sperre.notifyAll() }
        }
        // After a disconnect, later calls wait up to SUNMI_VERBINDEN_MS again for the next
        // onConnected.
        override fun onDisconnected() { dienst = null }
    }

    init {
        // A missing service (false) and a refused bind both count as "no built-in printer"; the
        // constructor never throws.
        gebunden = try {
            InnerPrinterManager.getInstance().bindService(app, verbindung)
        } catch (_: InnerPrinterException) { false }
        catch (e: SecurityException) { Log.w("QuarinexKasse", "Sunmi-Druckdienst nicht erreichbar", e); false }
        if (gebunden) Log.i("QuarinexKasse", "Sunmi-Druckdienst gefunden")
    }

    /** Sitzt ein eingebauter Drucker? — reine Feststellung, schaltet nichts an. */
    fun vorhanden(): Boolean {
        if (!gebunden) return false
        val d = dienst ?: return true // gebunden, Verbindung steht noch aus
        // 505: der Dienst meldet keinen Drucker
        return try { d.updatePrinterState() != 505 }
        catch (_: RemoteException) { true }
    }

    /** Antwortet der Drucker, ohne dass sein Zustand einen Befund meldet? */
    fun erreichbar(): Boolean = try {
        // Any exception, including GeraetFehlt from warteAufDienst, yields false.
        zustandsbefund(warteAufDienst().updatePrinterState()) == null
    } catch (_: Exception) {
        false
    }

    fun schreibe(bytes: ByteArray) {
        // The state is checked before a receipt goes out, so a state finding stops the print. The
        // drawer below skips this check.
        val d = bereiterDienst()
        mitQuittung("den Bon") { quittung -> d.sendRAWData(bytes, quittung) }
    }

    fun oeffneLade() {
        val d = warteAufDienst()
        mitQuittung("die Kassenlade") { quittung -> d.openDrawer(quittung) }
    }

    /** Gibt die Verbindung zum Druckdienst wieder frei. */
    fun trenne() {
        if (!gebunden) return
        try { InnerPrinterManager.getInstance().unBindService(app, verbindung) }
        catch (e: Exception) { Log.w("QuarinexKasse", "Sunmi-Druckdienst liess sich nicht trennen", e) }
        dienst = null
    }

    private fun bereiterDienst(): SunmiPrinterService {
        val d = warteAufDienst()
        val befund = try { zustandsbefund(d.updatePrinterState()) }
                     catch (e: RemoteException) { throw GeraetFehlt(ABGERISSEN) }
        if (befund != null) throw GeraetFehlt(befund)
        return d
    }

    private fun warteAufDienst(): SunmiPrinterService {
        if (!gebunden) throw GeraetFehlt(KEIN_EINGEBAUTER_DRUCKER)
        dienst?.let { return it }
        // The deadline is absolute, so spurious wake-ups never stretch the total wait past 3 s.
        // The loop breaks at rest <= 0 because wait(0) would block forever.
        val ende = System.currentTimeMillis() + SUNMI_VERBINDEN_MS
        synchronized(sperre) {
            while (dienst == null) {
                val rest = ende - System.currentTimeMillis()
                if (rest <= 0) break
                sperre.wait(rest)
            }
        }
        return dienst ?: throw GeraetFehlt(
            "der eingebaute Drucker meldet sich nicht — bitte in ein paar Sekunden erneut versuchen"
        )
    }

    /** Führt [senden] je mit eigener Quittung aus und blockiert, bis der Drucker antwortet oder die Zeit abläuft. */
    private fun mitQuittung(was: String, senden: (InnerResultCallback) -> Unit) {
        // Whichever of onRunResult or onRaiseException comes first releases the latch. Writing
        // nichtAngenommen before countDown makes it visible after await.
        val warte = CountDownLatch(1)
        var nichtAngenommen: String? = null
        val quittung = object : InnerResultCallback() {
            override fun onRunResult(erfolg: Boolean) {
                if (!erfolg) nichtAngenommen = "der eingebaute Drucker hat $was nicht angenommen"
                warte.countDown()
            }
            override fun onRaiseException(code: Int, nachricht: String?) {
                Log.w("QuarinexKasse", "Sunmi-Druckdienst: Ausnahme $code $nachricht")
                nichtAngenommen = "der eingebaute Drucker hat $was abgelehnt (Code $code) — bitte erneut versuchen " +
                                  "und sonst den Support verständigen"
                warte.countDown()
            }
            // These callbacks do not release the latch; only run results and exceptions do.
            override fun onPrintResult(code: Int, nachricht: String?) {}
            override fun onReturnString(ergebnis: String?) {}
        }
        try {
            senden(quittung)
        } catch (e: RemoteException) {
            throw GeraetFehlt(ABGERISSEN)
        }
        // On timeout the command may still have run, which is why the message asks the user to
        // check the device before retrying.
        val antwort = warte.await(SUNMI_QUITTUNG_MS, TimeUnit.MILLISECONDS)
        if (!antwort) {
            throw GeraetFehlt(
                "der eingebaute Drucker hat $was nicht bestätigt — bitte am Gerät nachsehen, ob etwas heraus" +
                "kam, bevor Sie es erneut versuchen"
            )
        }
        nichtAngenommen?.let { throw GeraetFehlt(it) }
    }

    private companion object {
        const val ABGERISSEN = "die Verbindung zum eingebauten Drucker ist abgerissen — bitte erneut versuchen"
    }
}

/**
 * 3 s in milliseconds, the longest warteAufDienst waits for onConnected.
 */
private const val SUNMI_VERBINDEN_MS = 3_000L

/**
 * 6 s in milliseconds, the longest each command waits for its acknowledgement.
 */
private const val SUNMI_QUITTUNG_MS = 6_000L
