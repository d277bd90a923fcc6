/*
 * Robolectric tests that drive EinstellungenActivity the way a user would. They find views by
 * walking the window's view tree, type into the field after a label and click views by their exact
 * text. They then check the saved profiles in profilspeicher and whether saving killed the process
 * and restarted KasseActivity. `maske()` writes a single profile "Laden" on SERVER before building
 * the activity, so each test starts from the same stored state.
 */
package de.quarinex.pos

import android.app.Activity
import android.content.Intent
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.PlatzhalterDrucker
import de.quarinex.pos.geraete.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class EinstellungenTest {

    private val staging = SERVERLISTE[1].adresse

    @After
    fun raeumeAuf() = InnerPrinterManager.setzePlatzhalter(null)

    private fun maske(): EinstellungenActivity {
        legeAb(Profil("laden", "Laden", SERVER))
        return Robolectric.buildActivity(EinstellungenActivity::class.java).setup().get()
    }

    private fun Activity.ansichten(): List<View> = window.decorView.mitAllenDarunter()

    private fun Activity.texte() = ansichten().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Matches any TextView that is not an EditText, which includes Buttons and RadioButtons; if no
     * text matches exactly, first throws NoSuchElementException.
     */
    private fun Activity.tippe(text: String) =
        ansichten().filterIsInstance<TextView>().first { it !is EditText && it.text.toString() == text }.performClick()

    /** Das erste Eingabefeld hinter der Beschriftung [text]. */
    private fun Activity.feld(text: String): EditText {
        val alle = ansichten()
        // Drops the views before the label and takes the next EditText; if the label is missing,
        // indexOfFirst gives -1 and drop throws IllegalArgumentException.
        return alle.drop(alle.indexOfFirst { it is TextView && it.text.toString() == text }).filterIsInstance<EditText>().first()
    }

    private fun Activity.zeigt(anfang: String) = texte().any { it.startsWith(anfang) }

    @Test
    fun speichertInsAktiveProfilUndStartetBeiAnderemServerNeu() {
        val maske = maske()
        // The section heading names the active profile.
        assertTrue(maske.zeigt(abschnittFuer("Laden")))
        // Picks a different server than the stored one, which is what makes this save restart the
        // app.
        maske.tippe("Staging")
        maske.feld(MASKE_BONDRUCKER).setText("net:bondrucker:9100")
        maske.tippe(MASKE_ANSCHLUSS_5)
        maske.tippe(MASKE_BELEG_QR)
        maske.feld(MASKE_TERMINAL_IP).setText("127.0.0.1")
        maske.feld(MASKE_TERMINAL_PORT).setText("20007")
        maske.tippe(MASKE_SPEICHERN)
        // A save that changes the server kills the process, so the test polls until the shadow
        // records the kill.
        warteBis { ShadowProcess.wasKilled(Process.myPid()) }
        assertEquals(
            Profil("laden", "Laden", staging, "net:bondrucker:9100", 5, BELEGWEG_QR, "zvt:tcp:127.0.0.1:20007"),
            profilspeicher().lies().aktivesProfil(),
        )
        // Before dying, the activity starts KasseActivity with CLEAR_TASK, so the restart replaces
        // the whole task.
        val neustart = shadowOf(maske).nextStartedActivity
        assertEquals(KasseActivity::class.java.name, neustart.component!!.className)
        assertTrue(neustart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun weistAbUndSpeichertNichtsUndSchliesstOhneNeustart() {
        val maske = maske()
        val vorher = profilspeicher().lies()
        // "usb:04b8" has a vendor but no product and is refused with a message in the form.
        maske.feld(MASKE_BONDRUCKER).setText("usb:04b8")
        maske.tippe(MASKE_SPEICHERN)
        warteBis { maske.zeigt("„usb:04b8“ ist keine lesbare USB-Angabe") }
        maske.feld(MASKE_BONDRUCKER).setText("usb:")
        // With the printer corrected, an IP field that is not an address still blocks the save.
        maske.feld(MASKE_TERMINAL_IP).setText("kasse")
        maske.tippe(MASKE_SPEICHERN)
        warteBis { maske.zeigt("„kasse“ ist keine IP-Adresse") }
        // Neither rejected save may change the store.
        assertEquals(vorher, profilspeicher().lies())

        // An empty IP means no terminal. That is valid, so this save goes through.
        maske.feld(MASKE_TERMINAL_IP).setText("")
        maske.tippe(MASKE_SPEICHERN)
        // The server is unchanged, so the activity only finishes and the process is not killed.
        warteBis { maske.isFinishing }
        assertEquals("usb:", profilspeicher().lies().aktivesProfil().drucker)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun legtBetriebeAnBenenntUmWechseltUndEntfernt() {
        val maske = maske()
        // Removing the last profile is refused with a message instead.
        maske.tippe(MASKE_BETRIEB_ENTFERNEN)
        assertTrue(maske.zeigt(MASKE_LETZTER_BETRIEB))
        maske.feld(MASKE_BETRIEB).setText("Café Süd")
        // Creating a profile switches the form to it.
        maske.tippe(MASKE_BETRIEB_ANLEGEN)
        assertTrue(maske.zeigt(abschnittFuer("Café Süd")))
        maske.feld(MASKE_BETRIEB).setText("Bistro")
        // Renaming acts on the active profile, which is now the new one.
        maske.tippe(MASKE_BETRIEB_UMBENENNEN)
        assertTrue(maske.zeigt(abschnittFuer("Bistro")))
        // The radio-button text is the profile name, three spaces, then the server host.
        maske.tippe("Laden   app.kassenbetrieb.example")
        assertTrue(maske.zeigt(abschnittFuer("Laden")))
        maske.tippe(MASKE_BETRIEB_ENTFERNEN)
        // After Laden is removed, only the renamed profile is left.
        assertEquals(listOf("Bistro   kasse.example"), maske.ansichten().filterIsInstance<RadioButton>().map { it.text.toString() }.filter { it.startsWith("Bistro") })
        assertFalse(maske.zeigt("Laden   "))

        maske.tippe(MASKE_SPEICHERN)
        // The active profile changed, so saving kills the process again.
        warteBis { ShadowProcess.wasKilled(Process.myPid()) }
        val stand = profilspeicher().lies()
        // The key "cafe-sued" was set when "Café Süd" was created and stays the same after the
        // rename to "Bistro".
        assertEquals(listOf(Profil("cafe-sued", "Bistro", SERVER)), stand.profile)
        assertEquals("cafe-sued", stand.aktiv)
    }

    @Test
    fun suchtUndProbiertDruckerUndTerminal() {
        InnerPrinterManager.setzePlatzhalter(PlatzhalterDrucker())
        val maske = maske()
        maske.tippe(MASKE_SUCHEN)
        assertTrue(maske.zeigt(MASKE_SUCHT))
        // With only the built-in printer present, the search reports one find.
        warteBis { maske.zeigt("1 gefunden") }
        maske.tippe(MASKE_EINGEBAUT)
        // Choosing the built-in find fills the printer field with "intern:".
        assertEquals("intern:", maske.feld(MASKE_BONDRUCKER).text.toString())
        maske.tippe(MASKE_PROBE)
        warteBis { maske.zeigt(PROBE_ANTWORTET) }
        maske.feld(MASKE_BONDRUCKER).setText("net:drucker")
        maske.tippe(MASKE_PROBE)
        // An address without a port is refused at once, without waiting for the UI thread.
        assertTrue(maske.zeigt("„net:drucker“ ist keine lesbare Druckeradresse"))

        // Port 0 gives the test terminal a free port, which is copied into the port field.
        ZvtTerminal.starte(0, 0).use { terminal ->
            maske.feld(MASKE_TERMINAL_IP).setText("127.0.0.1")
            maske.feld(MASKE_TERMINAL_PORT).setText(terminal.localPort.toString())
            maske.tippe(MASKE_TERMINAL_TESTEN)
            warteBis { maske.zeigt(TERMINAL_ANTWORTET) }
        }
        maske.feld(MASKE_TERMINAL_IP).setText("")
        maske.tippe(MASKE_TERMINAL_TESTEN)
        // Testing with an empty IP field reports the missing IP at once.
        assertTrue(maske.zeigt(TERMINAL_KEINE_IP))
    }
}
