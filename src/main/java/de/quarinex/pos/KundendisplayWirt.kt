package de.quarinex.pos

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import de.quarinex.pos.geraete.Schirm
import de.quarinex.pos.geraete.darfKundendisplayZeigen
import de.quarinex.pos.geraete.waehleKundenschirm

/**
 * Zeigt die Kundenansicht auf einem zweiten Bildschirm und merkt sich die zuletzt gezeigte
 * Kassenseite, damit die Ansicht auch aufgeht, wenn der Bildschirm erst spaeter erscheint.
 */
class KundendisplayWirt(private val activity: Activity, private val serverUrl: String) {

    /**
     * The safe cast leaves this null when no DisplayManager is available; every later call then
     * does nothing, and no presentation is ever opened.
     */
    private val verwaltung = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    private var praesentation: KundenPraesentation? = null
    private var letzteKassenseite: String? = null

    private val hoerer = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(kennung: Int) = oeffneWennErlaubt()
        override fun onDisplayChanged(kennung: Int) {}
        override fun onDisplayRemoved(kennung: Int) {
            // Only the removal of the screen currently showing the customer view closes it.
            // Removing any other screen changes nothing.
            if (praesentation?.display?.displayId == kennung) schliesse()
        }
    }

    init {
        // Callbacks arrive on the main looper, the same thread where the presentation is built and
        // dismissed.
        verwaltung?.registerDisplayListener(hoerer, Handler(Looper.getMainLooper()))
    }

    /** Die Kasse meldet, welche Seite gerade gezeigt wird — die entscheidet, ob das Kundendisplay angeht. */
    fun kasseZeigt(adresse: String?) {
        // The page is stored before the open attempt so that a screen plugged in later can still
        // be checked against it in onDisplayAdded.
        letzteKassenseite = adresse
        oeffneWennErlaubt()
    }

    fun beenden() {
        try {
            verwaltung?.unregisterDisplayListener(hoerer)
        } catch (e: Exception) {
            Log.w("QuarinexKasse", "Kundendisplay: Hoerer liess sich nicht abmelden", e)
        }
        schliesse()
    }

    /** Oeffnet das Kundendisplay, sobald Schirm und Seite es hergeben — kann also mehrfach aufgerufen werden. */
    private fun oeffneWennErlaubt() {
        if (!darfKundendisplayZeigen(letzteKassenseite, serverUrl)) return
        try {
            val moegliche = verwaltung?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: emptyArray()
            val gewaehlt = waehleKundenschirm(moegliche.map { it.alsSchirm() }) ?: return
            // If no display has the chosen id, first throws NoSuchElementException. The general
            // catch below handles it.
            val schirm = moegliche.first { it.displayId == gewaehlt.kennung }

            // Laeuft die Kundenansicht schon auf genau diesem Schirm, wird sie nur angesteuert.
            // Sonst wird eine neue Ansicht gebaut.
            val vorhanden = praesentation
            // The existing view is reused only when it is still showing and sits on the chosen
            // screen. A hidden view, or one on another screen, is replaced.
            if (vorhanden != null && vorhanden.isShowing && vorhanden.display.displayId == schirm.displayId) {
                vorhanden.steuereAn()
                return
            }
            // The old view is closed first, so that at most one presentation ever exists.
            schliesse()
            praesentation = KundenPraesentation(activity, schirm, serverUrl).also { it.show() }
        } catch (e: WindowManager.InvalidDisplayException) {
            Log.w("QuarinexKasse", "Kundendisplay: Schirm nicht mehr da", e)
            // The field is cleared so that the next call builds a fresh view instead of steering a
            // broken one.
            praesentation = null
        } catch (e: Exception) {
            Log.e("QuarinexKasse", "Kundendisplay liess sich nicht oeffnen", e)
            praesentation = null
        }
    }

    private fun schliesse() {
        val vorhanden = praesentation ?: return
        // The field is cleared before dismiss, so a dismiss that throws cannot leave a stale
        // reference behind.
        praesentation = null
        try {
            vorhanden.dismiss()
        } catch (e: Exception) {
            Log.w("QuarinexKasse", "Kundendisplay liess sich nicht schliessen", e)
        }
    }

    /**
     * The size comes from the physical mode of the display, not from the window area.
     */
    private fun Display.alsSchirm() = Schirm(
        kennung = displayId,
        istHauptschirm = displayId == Display.DEFAULT_DISPLAY,
        breite = mode.physicalWidth,
        hoehe = mode.physicalHeight,
    )
}
