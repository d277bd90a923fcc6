/*
 * A Robolectric test of the customer display. A second screen is added with the presentation flag,
 * and the activity shows KundenPraesentation on it once a cash page has finished loading, but not
 * for the login page. The presentation loads the server with `?ansicht=kunde` and closes when the
 * screen is removed.
 */
package de.quarinex.pos

import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class KundendisplayTest {

    @Test
    fun zeigtDieKundenansichtAufDemZweitenSchirmBisErGeht() {
        val kennung = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL)
        // Only a display with FLAG_PRESENTATION can take the customer view.
        shadowOf(app().getSystemService(DisplayManager::class.java)!!.getDisplay(kennung)).setFlags(Display.FLAG_PRESENTATION)
        val kasse = starteKasse().get()
        val client = kasse.web().webViewClient
        client.onPageFinished(kasse.web(), "$SERVER/login")
        // A finished login page does not bring up the customer view.
        assertNull(ShadowDialog.getLatestDialog())

        client.onPageFinished(kasse.web(), "$SERVER/kasse")
        // Idling lets the posted show run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val ansicht = ShadowDialog.getLatestDialog() as KundenPraesentation
        assertTrue(ansicht.isShowing)
        assertEquals(kennung, ansicht.display.displayId)
        assertEquals("$SERVER?ansicht=kunde", shadowOf(ansicht.web()).lastLoadedUrl)

        ShadowDisplayManager.removeDisplay(kennung)
        // Removing the display runs its listener on the main looper, which closes the view.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ansicht.isShowing)
    }
}
