package de.quarinex.pos

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import de.quarinex.pos.geraete.PrefsSpeicher
import de.quarinex.pos.geraete.Profil
import de.quarinex.pos.geraete.Profilspeicher
import de.quarinex.pos.geraete.Profilstand
import de.quarinex.pos.geraete.SERVERLISTE
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val SERVER = SERVERLISTE.first().adresse

fun app() = RuntimeEnvironment.getApplication()

fun profilspeicher() = Profilspeicher(PrefsSpeicher(app().getSharedPreferences("quarinex-pos-geraete", 0)))

/** Legt die Betriebe ab, der erste ist aktiv. */
fun legeAb(vararg profile: Profil) = profilspeicher().schreibe(Profilstand(profile.toList(), profile.first().kennung))

/** Startet die Kasse über die Startabsicht des Manifests. */
fun starteKasse(): ActivityController<KasseActivity> =
    Robolectric.buildActivity(KasseActivity::class.java, app().packageManager.getLaunchIntentForPackage(app().packageName)).setup()

/** Die Ansicht und alle darunter, in der Reihenfolge der Anzeige. */
fun View.mitAllenDarunter(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).mitAllenDarunter() } } ?: emptyList())

fun Activity.web(): WebView = window.decorView.mitAllenDarunter().filterIsInstance<WebView>().first()

fun android.app.Dialog.web(): WebView = window!!.decorView.mitAllenDarunter().filterIsInstance<WebView>().first()

/** Die WebView beginnt eine Seite (Robolectric lädt keine), wie sie es dem Client meldet. */
fun KasseActivity.seite(url: String) = web().webViewClient.onPageStarted(web(), url, null)

/** Eine Anfrage der Seite an `__quarinexAndroidHost`. */
fun KasseActivity.frage(json: String): String =
    (shadowOf(web()).getJavascriptInterface("__quarinexAndroidHost") as KasseBruecke).request(json)

/** Lässt den UI-Faden laufen, bis [bedingung] gilt (höchstens 20 s). */
fun warteBis(bedingung: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (bedingung()) return
        Thread.sleep(10)
    }
    fail("Bedingung nicht erreicht")
}
