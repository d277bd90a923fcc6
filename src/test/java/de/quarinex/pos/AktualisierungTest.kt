/*
 * Tests the update search under Robolectric against a real HTTP server on the loopback address.
 * downloadhost serves one feed with two versions and the file of the higher one. suche starts the
 * search as the cashier does and waits on a latch for its report. One test follows a found update
 * through to the install intent of biete and reads the file back through the content provider. The
 * other checks that nothing is reported without a higher version code or without a reachable host.
 */
package de.quarinex.pos

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AktualisierungTest {

    /**
     * The downloaded file and the content read through the provider are both compared with these
     * bytes.
     */
    private val apk = "PK neue Fassung".toByteArray()

    /** Ein Downloadhost auf diesem Rechner mit dem stabilen Feed und der Datei daneben. */
    private fun downloadhost(hoechsterCode: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Only the 1.7.0 file is served; the tests rely on code 14 being above the build's
            // version code and on 13 not being above it.
            val feed = """{"fassungen":[{"version":"1.6.1","versionCode":13,"datei":"pos-1.6.1.apk"},""" +
                """{"version":"1.7.0","versionCode":$hoechsterCode,"datei":"pos-1.7.0.apk"}]}"""
            createContext("/") { t ->
                val inhalt = mapOf("/releases.json" to feed.toByteArray(), "/pos-1.7.0.apk" to apk)[t.requestURI.path]
                // Unknown paths get 404, and length -1 sends no body.
                if (inhalt == null) t.sendResponseHeaders(404, -1) else {
                    t.sendResponseHeaders(200, inhalt.size.toLong())
                    t.responseBody.use { it.write(inhalt) }
                }
                t.close()
            }
            start()
        }

    /** Startet die Suche wie die Kasse und wartet auf ihre Meldung. */
    private fun suche(wurzel: String, frist: Long): Pair<String, File>? {
        val gemeldet = CountDownLatch(1)
        var meldung: Pair<String, File>? = null
        // The callback runs on the search thread; the latch makes the write visible before meldung
        // is read.
        starteAktualisierungssuche(app(), wurzel) { hinweis, datei -> meldung = hinweis to datei; gemeldet.countDown() }
        // The await result is ignored; after a timeout meldung is still null, which the second
        // test expects.
        gemeldet.await(frist, TimeUnit.SECONDS)
        return meldung
    }

    @Test
    fun laedtDieNeuereFassungUndBietetSieDerInstallationAn() {
        val host = downloadhost(14)
        // The root ends with a slash because feed paths are appended to it directly; the !! fails
        // the test if no report arrives within 10 s.
        val (hinweis, datei) = suche("http://127.0.0.1:${host.address.port}/", 10)!!
        host.stop(0)
        assertEquals("Version 1.7.0 ist da — jetzt einspielen", hinweis)
        assertArrayEquals(apk, datei.readBytes())

        val kasse = starteKasse().get()
        biete(kasse, datei)
        val absicht = shadowOf(kasse).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, absicht.action)
        assertEquals("application/vnd.android.package-archive", absicht.type)
        // The authority and the folder name from the shared-path config make up this URI.
        assertEquals("content://de.quarinex.pos.dateien/aktualisierung/pos-1.7.0.apk", absicht.dataString)
        assertTrue(absicht.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app().contentResolver.openInputStream(absicht.data!!)!!.readBytes())
    }

    @Test
    fun meldetNichtsOhneNeuereFassungOderOhneHost() {
        val host = downloadhost(13)
        // With 13 as the highest code, no version is newer, so no report comes within 2 s.
        assertNull(suche("http://127.0.0.1:${host.address.port}/", 2))
        host.stop(0)
        // The socket is opened and closed only to get a port nothing listens on; the feed request
        // then fails with an IOException.
        val frei = ServerSocket(0).use { it.localPort }
        assertNull(suche("http://127.0.0.1:$frei/", 2))
    }
}
