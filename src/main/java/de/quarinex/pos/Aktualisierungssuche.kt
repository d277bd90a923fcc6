/*
 * Looks for a newer build of the app on a download host and hands the downloaded file to Android's
 * package installer. starteAktualisierungssuche does the whole search on one daemon thread. It
 * checks that the build channel fits the version name, reads every feed of the channel, picks the
 * newest version above the own version code and downloads its file into the shared cache folder.
 * It calls melde only after the download has finished. biete turns such a file into a FileProvider
 * content URI and starts an install intent for it. oeffne is the common network entry for both
 * feeds and downloads.
 */
package de.quarinex.pos

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import de.quarinex.pos.geraete.DOWNLOAD_WURZEL
import de.quarinex.pos.geraete.adresseVon
import de.quarinex.pos.geraete.aktualisierungshinweis
import de.quarinex.pos.geraete.feedsFuer
import de.quarinex.pos.geraete.kanalPasstZurFassung
import de.quarinex.pos.geraete.neuesteFassung

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

/** Der Ordner im Cache, den res/xml/dateipfade.xml für die Paketinstallation freigibt. */
private const val AKTUALISIERUNG_ORDNER = "aktualisierung"

/**
 * The MIME type under which Android's installer accepts a package file; biete sets it together
 * with the content URI.
 */
private const val APK_TYP = "application/vnd.android.package-archive"

/**
 * Used for both the connect timeout and the read timeout in oeffne, so a host that hangs gives an
 * IOException after 15 s per phase instead of blocking the search thread.
 */
private const val NETZ_FRIST_MS = 15_000

/**
 * Sucht abseits des UI-Fadens in den Feeds des eigenen Kanals nach einer höheren Fassung, lädt
 * die neueste in den freigegebenen Ordner und meldet dann Hinweistext und Datei. Ohne Netz, bei
 * unlesbarem Feed oder ohne neuere Fassung wird nichts gemeldet, nur protokolliert.
 */
fun starteAktualisierungssuche(
    zusammenhang: Context,
    wurzel: String = DOWNLOAD_WURZEL,
    melde: (hinweis: String, datei: File) -> Unit,
) {
    // The folder must lie under the path shared by the file provider, otherwise getUriForFile in
    // biete rejects the file.
    val ordner = File(zusammenhang.cacheDir, AKTUALISIERUNG_ORDNER)
    // Daemon thread, so a running search does not keep the process alive; melde is called on this
    // thread, so a caller that touches views must switch to the UI thread itself.
    thread(name = "aktualisierungssuche", isDaemon = true) {
        val kanal = BuildConfig.UPDATE_KANAL
        if (!kanalPasstZurFassung(kanal, BuildConfig.VERSION_NAME)) {
            Log.w("QuarinexKasse", "Kanal $kanal passt nicht zu ${BuildConfig.VERSION_NAME} — keine Aktualisierungssuche")
            return@thread
        }
        // A feed that cannot be read is logged and dropped, and the remaining texts still reach
        // neuesteFassung.
        val feeds = feedsFuer(kanal).mapNotNull { feed ->
            try {
                // The feed path is joined to wurzel by plain concatenation, with no separator
                // added.
                oeffne(wurzel + feed).use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: IOException) {
                Log.w("QuarinexKasse", "Feed $feed nicht lesbar", e)
                null
            }
        }
        // null means that no readable feed lists a version code above the running build.
        val fassung = neuesteFassung(feeds, BuildConfig.VERSION_CODE)
        if (fassung == null) {
            Log.i("QuarinexKasse", "keine neuere Fassung als ${BuildConfig.VERSION_NAME}")
            return@thread
        }
        try {
            ordner.mkdirs()
            // Only the last path segment of the feed's file name is kept, so the file always lands
            // directly in the shared folder; an existing file of that name is overwritten.
            val datei = File(ordner, File(fassung.datei).name)
            oeffne(adresseVon(fassung, wurzel)).use { ein -> datei.outputStream().use { ein.copyTo(it) } }
            // Reached only after both streams are closed, so the reported file is complete.
            melde(aktualisierungshinweis(fassung), datei)
        } catch (e: IOException) {
            Log.w("QuarinexKasse", "Fassung ${fassung.version} liess sich nicht laden", e)
        }
    }
}

/** Bietet die geladene Datei Androids Paketinstallation an. */
fun biete(activity: Activity, datei: File) {
    // The authority must equal the one the FileProvider is declared with.
    val adresse = FileProvider.getUriForFile(activity, activity.packageName + ".dateien", datei)
    // The read grant lets the installer open the content URI without any access of its own to the
    // app's cache.
    val absicht = Intent(Intent.ACTION_VIEW)
        .setDataAndType(adresse, APK_TYP)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Without an app that handles the intent, the offer is only logged.
    try {
        activity.startActivity(absicht)
    } catch (e: ActivityNotFoundException) {
        Log.e("QuarinexKasse", "kein Programm installiert Pakete", e)
    }
}

/**
 * Network errors reach the callers as IOException, which both call sites catch.
 */
private fun oeffne(adresse: String): InputStream =
    URL(adresse).openConnection().apply {
        connectTimeout = NETZ_FRIST_MS
        readTimeout = NETZ_FRIST_MS
    }.getInputStream()
