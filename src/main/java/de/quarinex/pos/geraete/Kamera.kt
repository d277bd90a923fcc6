package de.quarinex.pos.geraete

/**
 * The WebView resource name for video capture; kamerabescheid grants only this one, whatever else
 * is requested.
 */
const val WEBVIEW_KAMERA = "android.webkit.resource.VIDEO_CAPTURE"

/**
 * Entscheidet über eine Rechteanfrage der Webseite. Gewährt wird höchstens
 * die Kamera, nie etwas anderes, das mit erbeten wurde.
 */
fun kamerabescheid(erbeten: Array<String>, erlaubtVomGeraet: Boolean): Kamerabescheid {

    // Ohne Kamera in der Anfrage wird abgelehnt.
    if (WEBVIEW_KAMERA !in erbeten) return Kamerabescheid.Ablehnen

    // Hat das Gerät die Kamera schon erlaubt, wird nur sie gewährt;
    // sonst muss erst nachgefragt werden.
    return if (erlaubtVomGeraet) Kamerabescheid.Gewaehren(listOf(WEBVIEW_KAMERA))
    else Kamerabescheid.ErstFragen
}
