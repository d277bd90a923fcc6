package de.quarinex.pos.geraete

import de.quarinex.pos.bruecke.Druckerfunde
import de.quarinex.pos.bruecke.GeraetFehlt
import de.quarinex.pos.bruecke.Geraete

/**
 * Das produktive [Geraete]: reine Weiche ohne eigene Logik. Je nach aufgelöstem [Druckziel] gehen Druck, Lade-Impuls
 * und Statusabfrage an den Netz-Drucker ([NetzDrucker]), an den per USB angeschlossenen Drucker oder an den
 * eingebauten Drucker des Geräts. Alles Gerätespezifische wird als Funktion hereingereicht:
 *
 *  - [eingestellterDrucker]/[ladePin] lesen die eingestellten Werte;
 *  - [suche] ist die Netz-Suche, z. B. die der [NsdDruckersuche];
 *  - [ueberKabel] schreibt an den USB-Drucker, [kabelErreichbar] fragt dessen Verbindung ab und [amKabel] liefert die
 *    angeschlossenen USB-Geräte;
 *  - [imGeraet]/[ladeImGeraet]/[imGeraetErreichbar]/[hatEingebauten] bedienen den eingebauten Drucker.
 *
 * Fehlt eine dieser Fähigkeiten, wirft der Standardwert [GeraetFehlt] bzw. meldet nichts als erreichbar.
 */
class NetzGeraete(
    private val eingestellterDrucker: () -> String,
    private val ladePin: () -> Int,
    private val suche: () -> Druckerfunde,
    private val ueberKabel: (Druckziel.Usb, ByteArray) -> Unit = { _, _ ->
        throw GeraetFehlt("dieses Gerät kann keine USB-Drucker ansprechen")
    },
    private val kabelErreichbar: (Druckziel.Usb) -> Boolean = { false },
    private val amKabel: () -> List<UsbGeraetezeile> = { emptyList() },
    private val imGeraet: (ByteArray) -> Unit = {
        throw GeraetFehlt(KEIN_EINGEBAUTER_DRUCKER)
    },
    private val ladeImGeraet: () -> Unit = {
        throw GeraetFehlt(KEIN_EINGEBAUTER_DRUCKER)
    },
    private val imGeraetErreichbar: () -> Boolean = { false },
    private val hatEingebauten: () -> Boolean = { false },
) : Geraete {

    override fun drucke(bytes: ByteArray, drucker: String?) {
        // An explicit printer argument overrides the setting; null falls back to the configured
        // printer, which is read again on every call.
        when (val ziel = alsDruckziel(drucker ?: eingestellterDrucker())) {
            is Druckziel.Netz -> NetzDrucker.schreibe(ziel.ziel, bytes)
            is Druckziel.Usb -> ueberKabel(ziel, bytes)
            Druckziel.Eingebaut -> imGeraet(bytes)
        }
    }

    override fun oeffneLade() {
        // The drawer pulse always goes to the configured printer. For the built-in printer the pin
        // setting is never read.
        when (val ziel = alsDruckziel(eingestellterDrucker())) {
            is Druckziel.Netz -> NetzDrucker.schreibe(ziel.ziel, ladeImpuls(ladePin()))
            is Druckziel.Usb -> ueberKabel(ziel, ladeImpuls(ladePin()))
            Druckziel.Eingebaut -> ladeImGeraet()
        }
    }

    override fun druckerStatus(): String = try {
        // Any exception here, including one from resolving the target, yields "unreachable", so a
        // status query never throws.
        when (val ziel = alsDruckziel(eingestellterDrucker())) {
            is Druckziel.Netz -> if (NetzDrucker.erreichbar(ziel.ziel)) STATUS_BEREIT else STATUS_UNERREICHBAR
            is Druckziel.Usb -> if (kabelErreichbar(ziel)) STATUS_BEREIT else STATUS_UNERREICHBAR
            Druckziel.Eingebaut -> if (imGeraetErreichbar()) STATUS_BEREIT else STATUS_UNERREICHBAR
        }
    } catch (e: Exception) {
        STATUS_UNERREICHBAR
    }

    override fun sucheDrucker(): Druckerfunde {
        // Only the local list is extended below; the network list from suche() is passed through
        // unchanged.
        val lokal = suche()
        // USB-Geräte mit Schnittstellenklasse 7 (Drucker) als usb:-Enden, dazu ggf. der eingebaute Drucker als
        // intern:-Ende; der eingebaute steht vorn, die USB-Drucker hinter den lokalen Funden.
        val usb = amKabel().filter { KLASSE_DRUCKER in it.schnittstellenklassen }.map { alsUsbFund(it).ziel }
        val eingebaut = if (hatEingebauten()) listOf(ZIEL_EINGEBAUT) else emptyList()
        // Example: built-in present, local [a], one USB printer u gives ["intern:", a, u].
        return Druckerfunde(eingebaut + lokal.lokal + usb, lokal.netz)
    }
}
