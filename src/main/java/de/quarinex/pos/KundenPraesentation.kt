package de.quarinex.pos

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.webkit.WebView
import android.webkit.WebViewClient

import de.quarinex.pos.geraete.kundendisplayAdresse

/**
 * Die Kundenansicht auf dem zweiten Bildschirm: eine eigene WebView ohne Brücke, die die
 * Kundenadresse des Servers zeigt.
 */
class KundenPraesentation(activity: Activity, display: Display, private val serverUrl: String) :
    Presentation(activity, display) {

    private lateinit var web: WebView

    override fun onCreate(zustand: Bundle?) {
        super.onCreate(zustand)
        web = WebView(context)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Ohne eigenen Client öffnete eine Weiterleitung ein fremdes Programm.
        web.webViewClient = WebViewClient()
        setContentView(web)
        steuereAn()
    }

    /** Bringt die offene Ansicht zurück auf die Kundenadresse, ohne ein neues Fenster zu bauen. */
    fun steuereAn() {
        web.loadUrl(kundendisplayAdresse(serverUrl))
    }
}
