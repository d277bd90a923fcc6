/*
 * Robolectric tests of KasseActivity as a kiosk browser. They check that it loads the active
 * profile's server in full screen with the bridge attached, and that it keeps navigation on that
 * server and shows error pages for failed loads, untrusted certificates and an outdated browser.
 * They also cover passing only camera access to the page, keeping web data per profile, a long
 * press in the corner that opens the settings, the crash report screen and the start after boot.
 * The helpers at the end build fake permission and load requests for the WebView clients.
 */
package de.quarinex.pos

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.widget.Button
import de.quarinex.pos.geraete.ABSTURZ_DATEI
import de.quarinex.pos.geraete.Profil
import de.quarinex.pos.geraete.SERVERLISTE
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KasseTest {

    private val staging = SERVERLISTE[1].adresse

    @Test
    fun startetVollbildMitDerStartadresseDesAktivenBetriebs() {
        legeAb(Profil("filiale", "Filiale", staging))
        val kasse = starteKasse().get()
        val web = kasse.web()
        println("KasseActivity geladen: " + shadowOf(web).lastLoadedUrl)
        // The start address is the active profile's server itself, not a sub-path.
        assertEquals(staging, shadowOf(web).lastLoadedUrl)
        assertTrue(kasse.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The bridge object is registered under `__quarinexAndroidHost`, which the page and the
        // `frage` helper use.
        assertTrue(shadowOf(web).getJavascriptInterface("__quarinexAndroidHost") is KasseBruecke)
        kasse.seite("$staging/kasse")
        // When a page on the server starts, the activity evaluates a script that sets
        // `window.__quarinexKasse`, starting with the version.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.__quarinexKasse = { version: \"1.6.1\""))
    }

    @Test
    fun bleibtAufSeinemServer() {
        val kasse = starteKasse().get()
        val client = kasse.web().webViewClient
        // Links on the own server stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(kasse.web(), anfrage("$SERVER/bons")))
        assertNull(shadowOf(kasse).nextStartedActivity)
        // A foreign link is taken away from the WebView and handed to another app through
        // ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(kasse.web(), anfrage("https://fremd.example/x")))
        val raus = shadowOf(kasse).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, raus.action)
        assertEquals("https://fremd.example/x", raus.dataString)

        // A foreign HTML request in a sub-frame gets an empty response instead of loading.
        val leer = client.shouldInterceptRequest(kasse.web(), anfrage("https://fremd.example/f", false, "text/html"))!!
        assertEquals(0, leer.data.readBytes().size)
        // Returning null lets the WebView load normally: this happens for HTML from the own server
        // and for foreign images.
        assertNull(client.shouldInterceptRequest(kasse.web(), anfrage("$SERVER/f", false, "text/html")))
        assertNull(client.shouldInterceptRequest(kasse.web(), anfrage("https://fremd.example/b.png", false, "image/png")))

        // Back does not close the activity, so the kiosk cannot be left that way.
        kasse.onBackPressedDispatcher.onBackPressed()
        assertFalse(kasse.isFinishing)
    }

    @Test
    fun zeigtStoerungsseitenMitDemGrund() {
        val kasse = starteKasse().get()
        val web = kasse.web()
        val fehler = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Errors for sub-resources that are not the main frame leave the page alone.
        web.webViewClient.onReceivedError(web, anfrage("$SERVER/bild.png", false, "image/png"), fehler)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        // A main-frame error replaces the page with one that gives the reason in plain German.
        web.webViewClient.onReceivedError(web, anfrage(SERVER), fehler)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Der Name des Servers ließ sich nicht auflösen"))

        var abgebrochen = false
        val griff = object : SslErrorHandler() {
            override fun cancel() { abgebrochen = true }
            // Throwing in proceed makes the test fail if the activity ever accepts a bad
            // certificate.
            override fun proceed() = throw AssertionError("nie durchwinken")
        }
        val zertifikat = SslCertificate("kasse", "niemand", "1.1.2020", "1.1.2030")
        web.webViewClient.onReceivedSslError(web, griff, SslError(SslError.SSL_UNTRUSTED, zertifikat, SERVER))
        assertTrue(abgebrochen)
        // After cancelling, the error page names the certificate problem and the SslError kind as
        // a number.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("nicht vertrauenswürdig (Zertifikat, Fehlerart 3)"))
    }

    @Test
    fun zeigtDieStoerungsseiteBeiZuAltemBrowser() {
        val vorher = android.webkit.WebSettings.getDefaultUserAgent(app())
        // Sets a global default user agent with an older browser version; the finally block
        // restores it for later tests.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 9) Chrome/102.0.5005.125 Mobile")
        try {
            val web = starteKasse().get().web()
            // With a browser that is too old, nothing is loaded and the error page names the
            // version found.
            assertNull(shadowOf(web).lastLoadedUrl)
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Chrome 102"))
        } finally {
            ShadowWebSettings.setDefaultUserAgent(vorher)
        }
    }

    @Test
    fun gewaehrtDerSeiteNurDieKamera() {
        val kasse = starteKasse().get()
        val chrome = shadowOf(kasse.web()).webChromeClient
        val ohneRecht = Kameraanfrage()
        // Without the app permission, the activity first asks the system for CAMERA.
        chrome.onPermissionRequest(ohneRecht)
        assertEquals(Manifest.permission.CAMERA, shadowOf(kasse).lastRequestedPermission.requestedPermissions.single())
        // Grant result 0 is PERMISSION_GRANTED; only video capture is then passed on, although
        // audio was requested too.
        kasse.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), ohneRecht.gewaehrt)

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        val mitRecht = Kameraanfrage()
        // With the permission already held, video capture is granted straight away.
        chrome.onPermissionRequest(mitRecht)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), mitRecht.gewaehrt)
        val ohneKamera = Kameraanfrage(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // A request with no video capture is denied as a whole.
        chrome.onPermissionRequest(ohneKamera)
        assertTrue(ohneKamera.abgelehnt)
    }

    @Test
    fun trenntDieWebdatenJeBetrieb() {
        legeAb(Profil("cafe-sued", "Café Süd", SERVER))
        starteKasse()
        // The WebView data directory suffix is the active profile's key, read by reflection from
        // WebViewFactory.
        assertEquals("cafe-sued", ReflectionHelpers.callStaticMethod<String>(WebViewFactory::class.java, "getDataDirectorySuffix"))
    }

    @Test
    fun oeffnetDieEinstellungenNachLangemDruckInDerEcke() {
        val kasse = starteKasse().get()
        fun beruehre(aktion: Int, x: Float, y: Float) = kasse.web().dispatchTouchEvent(MotionEvent.obtain(0, 0, aktion, x, y, 0))
        beruehre(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Moving far from the corner cancels the press, so four idle seconds open nothing.
        beruehre(MotionEvent.ACTION_MOVE, 500f, 500f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        beruehre(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Lifting the finger also cancels it.
        beruehre(MotionEvent.ACTION_UP, 10f, 10f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(kasse).nextStartedActivity)
        beruehre(MotionEvent.ACTION_DOWN, 10f, 10f)
        // After 2.9 s of holding still nothing has opened; 200 ms later the settings start, so the
        // threshold lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(kasse).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(EinstellungenActivity::class.java.name, shadowOf(kasse).nextStartedActivity.component!!.className)
    }

    @Test
    fun zeigtNachEinemAbsturzNurDenBericht() {
        starteKasse()
        // An uncaught exception on any thread writes the report to ABSTURZ_DATEI, with a header
        // naming the thread.
        Thread({ throw IllegalStateException("Lade klemmt") }, "bon-faden").apply { start(); join() }
        val bericht = File(app().filesDir, ABSTURZ_DATEI)
        val text = bericht.readText()
        assertTrue(text, text.startsWith("Quarinex POS 1.6.1 · ") && text.contains("· Faden bon-faden\n\n"))
        assertTrue(text.contains("IllegalStateException: Lade klemmt"))

        val zweiter = starteKasse()
        // While a report exists, the next start shows only the report and a button, with no
        // WebView.
        assertFalse(hatWeb(zweiter.get()))
        // The button deletes the report and brings up the WebView in the same activity.
        knopf(zweiter.get()).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(bericht.exists())
        assertTrue(hatWeb(zweiter.get()))
    }

    @Test
    fun startetNachDemHochfahren() {
        // The boot broadcast starts KasseActivity with NEW_TASK, since it is started from outside
        // an activity.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app()).nextStartedActivity
        assertEquals(KasseActivity::class.java.name, start.component!!.className)
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Starthilfe starts nothing for a package replacement.
        Starthilfe().onReceive(app(), Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    /**
     * web() throws NoSuchElementException when there is no WebView, so success means one is shown.
     */
    private fun hatWeb(kasse: KasseActivity) = runCatching { kasse.web() }.isSuccess

    private fun knopf(kasse: KasseActivity): Button =
        kasse.window.decorView.mitAllenDarunter().filterIsInstance<Button>().first()

    /**
     * Asks for video and audio unless told otherwise, and records whether it was granted or denied
     * and with which resources.
     */
    private class Kameraanfrage(private val erbeten: Array<String> = arrayOf(
        PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
    )) : PermissionRequest() {
        var gewaehrt: Array<String>? = null
        var abgelehnt = false
        override fun getOrigin(): Uri = Uri.parse(SERVER)
        override fun getResources() = erbeten
        override fun grant(mittel: Array<String>) { gewaehrt = mittel }
        override fun deny() { abgelehnt = true }
    }
}

/** Eine Ladeanfrage, wie die WebView sie dem Client reicht. */
fun anfrage(url: String, hauptrahmen: Boolean = true, accept: String? = null) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = hauptrahmen
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    // The Accept header is only set when given, and shouldInterceptRequest decides on it together
    // with the frame and the host.
    override fun getRequestHeaders(): Map<String, String> = accept?.let { mapOf("Accept" to it) } ?: emptyMap()
}
