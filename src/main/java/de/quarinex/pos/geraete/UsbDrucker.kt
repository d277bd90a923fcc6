package de.quarinex.pos.geraete

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import de.quarinex.pos.bruecke.GeraetFehlt

/**
 * Schreibt die fertigen Bon-Bytes roh an einen über USB angeschlossenen Drucker. `erreichbar` sagt nur, ob der
 * Drucker angeschlossen und für die Kasse freigegeben ist, nicht ob er eingeschaltet ist.
 */
class UsbDrucker(private val zusammenhang: Context) {
    /**
     * Fetched fresh on every access; null where the system offers no USB service.
     */
    private val verwaltung: UsbManager?
        get() = zusammenhang.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** Die angeschlossenen USB-Geräte mit ihren Schnittstellen-Klassen. */
    fun angeschlossene(): List<UsbGeraetezeile> = verwaltung?.deviceList?.values?.map { geraet ->
        UsbGeraetezeile(
            vid = geraet.vendorId,
            pid = geraet.productId,
            schnittstellenklassen = (0 until geraet.interfaceCount).map { geraet.getInterface(it).interfaceClass },
            name = geraet.productName ?: geraet.deviceName,
        )
    } ?: emptyList()

    /**
     * Schreibt die fertigen Bon-Bytes an den Drucker. Fehlt die Freigabe, wird Android danach gefragt und der
     * Druck abgebrochen. Erfolg heißt nur: alle Bytes wurden an den Endpunkt übergeben.
     */
    fun schreibe(ziel: Druckziel.Usb, bytes: ByteArray) {
        val mgr = verwaltung ?: throw GeraetFehlt("dieses Gerät hat keinen USB-Anschluss für Drucker")
        val zeilen = angeschlossene()
        val ausgewaehlt = waehleUsbDrucker(zeilen, ziel.vid, ziel.pid)
            ?: throw GeraetFehlt(usbNichtGefunden(ziel, zeilen))
        // The selection yields only vid and pid, so the UsbDevice is looked up again. With two
        // identical devices the first in deviceList wins.
        val geraet = mgr.deviceList.values.firstOrNull { it.vendorId == ausgewaehlt.vid && it.productId == ausgewaehlt.pid }
            ?: throw GeraetFehlt(usbNichtGefunden(ziel, zeilen))
        if (!mgr.hasPermission(geraet)) {
            // The request is asynchronous; the print is aborted rather than waiting, and the
            // receipt has to be sent again after approval.
            frageErlaubnis(geraet)
            throw GeraetFehlt(
                "der USB-Drucker ist noch nicht freigegeben — bitte die Nachfrage von Android bestätigen und den Bon neu drucken"
            )
        }
        sende(geraet, bytes)
    }

    /** True, wenn der Drucker angeschlossen ist und die Kasse ihn benutzen darf; kein Drucker-Ping. */
    fun erreichbar(ziel: Druckziel.Usb): Boolean = try {
        val ausgewaehlt = waehleUsbDrucker(angeschlossene(), ziel.vid, ziel.pid)
        val mgr = verwaltung
        ausgewaehlt != null && mgr != null && mgr.deviceList.values.any {
            it.vendorId == ausgewaehlt.vid && it.productId == ausgewaehlt.pid && mgr.hasPermission(it)
        }
    } catch (_: Exception) { false }

    /** Öffnet Androids Erlaubnis-Nachfrage; die Antwort kommt asynchron. */
    private fun frageErlaubnis(geraet: UsbDevice) {
        // requestCode 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        // setPackage limits the broadcast to this app.
        val rueckruf = PendingIntent.getBroadcast(
            zusammenhang, 0,
            Intent(USB_ERLAUBNIS).setPackage(zusammenhang.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        verwaltung?.requestPermission(geraet, rueckruf)
    }

    private fun sende(geraet: UsbDevice, daten: ByteArray) {
        val schnittstelle = (0 until geraet.interfaceCount).map(geraet::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            ?: throw GeraetFehlt("das angeschlossene Gerät ist kein Drucker")
        val senker = (0 until schnittstelle.endpointCount).map(schnittstelle::getEndpoint)
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            ?: throw GeraetFehlt("der Drucker nimmt über USB keine Daten entgegen")
        val verb = verwaltung?.openDevice(geraet)
            ?: throw GeraetFehlt("der USB-Drucker liess sich nicht öffnen")
        try {
            // force = true detaches any kernel driver from the interface.
            if (!verb.claimInterface(schnittstelle, true)) throw GeraetFehlt("der USB-Drucker ist von etwas anderem belegt")
            // One transfer carries the whole receipt. The result is the byte count or negative on
            // error. For example, 1000 bytes with 512 written fails as partial.
            val geschrieben = verb.bulkTransfer(senker, daten, daten.size, USB_SCHREIBEN_MS)
            if (geschrieben < 0) throw GeraetFehlt("der USB-Drucker hat die Bon-Daten nicht angenommen")
            if (geschrieben < daten.size) throw GeraetFehlt(
                "der USB-Drucker hat den Bon nicht vollständig angenommen — bitte am Drucker nachsehen, " +
                "was schon ausgeworfen wurde, bevor Sie neu drucken"
            )
        } finally {
            // Always released and closed, even after a throw, so the next print can open the
            // device.
            verb.releaseInterface(schnittstelle)
            verb.close()
        }
    }
}

/**
 * Milliseconds, as an Int because bulkTransfer takes an int timeout.
 */
private const val USB_SCHREIBEN_MS = 6000

/** Broadcast-Aktion für die Antwort auf Androids USB-Erlaubnis-Nachfrage. */
const val USB_ERLAUBNIS = "de.quarinex.pos.USB_ERLAUBNIS"

/** Erklärt, warum der eingestellte USB-Drucker nicht gefunden wurde, je nachdem, was angeschlossen ist. */
fun usbNichtGefunden(ziel: Druckziel.Usb, zeilen: List<UsbGeraetezeile>): String = when {
    // The order matters: nothing attached, then no printer class, then a printer that is not the
    // configured one.
    zeilen.isEmpty() -> "es hängt kein USB-Gerät am Anschluss — Kabel und Adapter prüfen; das Tablet muss USB-Host (OTG) können"
    zeilen.none { it.schnittstellenklassen.contains(UsbConstants.USB_CLASS_PRINTER) } -> "am USB-Anschluss hängt kein Drucker — gefunden wurde: " +
        zeilen.joinToString(", ") { it.name }
    else -> "der eingestellte USB-Drucker ist nicht angeschlossen — dran hängt: " + zeilen
        .filter { UsbConstants.USB_CLASS_PRINTER in it.schnittstellenklassen }
        .joinToString(", ") { "${it.name} (%04x:%04x)".format(it.vid, it.pid) }
}
