package de.quarinex.pos

import android.webkit.JavascriptInterface
import android.webkit.WebView

import de.quarinex.pos.bruecke.BrueckenWirt

/**
 * Das Objekt, das die Kasse der Seite als `__quarinexAndroidHost` anbietet. Die Seite ruft
 * [request] mit einer JSON-Anfrage und bekommt die Antwort des [wirt] zurück; späte Antworten
 * (das Ergebnis von payCard) stellt [stelleZu] der Seite als Ereignis `quarinexAntwort` zu.
 * Nach [beenden] erreicht nichts mehr die Seite, und die Brücke beantwortet keine Anfrage.
 */
class KasseBruecke(private val web: WebView, private val wirt: BrueckenWirt) {

    @Volatile private var beendet = false

    /** Läuft auf einem Hintergrundfaden der WebView; die leere Antwort heißt: es kommt nichts. */
    @JavascriptInterface
    fun request(json: String): String = if (beendet) "" else wirt.beantworte(json)

    /** Reicht eine späte Antwort auf dem UI-Faden an die Seite. */
    fun stelleZu(json: String) {
        if (beendet) return
        web.post {
            if (!beendet) {
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('quarinexAntwort', { detail: $json }));",
                    null,
                )
            }
        }
    }

    fun beenden() {
        beendet = true
    }
}
