package de.quarinex.pos

// Die Stoerungsseite, die statt der Kasse erscheint, wenn der Server nicht erreichbar ist.

/**
 * Tipp, wenn die Ursache bei der eingestellten Serveradresse liegt und nicht beim Netz.
 */
const val TIPP_EINSTELLUNG =
    "Am Gerät selbst ist hier nichts zu machen — es liegt an der eingestellten Serveradresse. " +
        "Bitte geben Sie die Meldung weiter; bis dahin kann an dieser Kasse nicht kassiert werden."

/**
 * Tipp bei Stoerungen der Verbindung.
 */
const val TIPP_NETZ =
    "Bitte prüfen: Ist das Gerät im WLAN, und läuft der Router? " +
        "Bleibt die Meldung, geben Sie sie bitte weiter — " +
        "bis dahin kann an dieser Kasse nicht kassiert werden."

/**
 * Setzt einen WebView-Fehlercode in einen alltaeglichen Satz um.
 * Die Codes selbst erscheinen nicht im Text.
 */
fun grundInKlartext(fehlerCode: Int, beschreibung: String?): Stoerungstext {
    // Unverschluesseltes http wird am Beschreibungstext erkannt, nicht am Fehlercode.
    val text = beschreibung ?: ""
    // The description is checked before the code, so cleartext wins over any code. For example,
    // code -6 with "CLEARTEXT" in the text still gives the https message. A null description never
    // matches.
    if (text.contains("CLEARTEXT", ignoreCase = true)) {
        return Stoerungstext(
            grund = "Diese Adresse ist unverschlüsselt (http). Die Kasse lässt nur verschlüsselte Adressen (https) zu.",
            tipp = TIPP_EINSTELLUNG,
        )
    }
    // Several codes share one sentence. Any code not listed, including new ones, falls through to
    // the generic text with the network tip.
    return when (fehlerCode) {
        WebFehlercode.BAD_URL, WebFehlercode.UNSUPPORTED_SCHEME -> Stoerungstext(
            grund = "Die eingestellte Serveradresse ist keine gültige Webadresse.",
            tipp = TIPP_EINSTELLUNG,
        )
        // A failed handshake is treated as a connection problem and gets the network tip, unlike
        // certificate errors, which use the settings tip.
        WebFehlercode.FAILED_SSL_HANDSHAKE -> Stoerungstext(
            grund = "Die gesicherte Verbindung zum Server kam nicht zustande.",
            tipp = TIPP_NETZ,
        )
        WebFehlercode.TIMEOUT -> Stoerungstext(
            grund = "Der Server hat zu lange nicht geantwortet. Meist ist die Verbindung gestört.",
            tipp = TIPP_NETZ,
        )
        WebFehlercode.HOST_LOOKUP -> Stoerungstext(
            grund = "Der Name des Servers ließ sich nicht auflösen. Meist fehlt die Internetverbindung.",
            tipp = TIPP_NETZ,
        )
        // CONNECT and IO deliberately show the same text.
        WebFehlercode.CONNECT, WebFehlercode.IO -> Stoerungstext(
            grund = "Der Server hat die Verbindung nicht angenommen. " +
                "Er ist entweder aus oder aus diesem Netz nicht erreichbar.",
            tipp = TIPP_NETZ,
        )
        WebFehlercode.PROXY_AUTHENTICATION -> Stoerungstext(
            grund = "Das Netz verlangt eine Anmeldung am Zugangsserver.",
            tipp = TIPP_NETZ,
        )
        else -> Stoerungstext(
            grund = "Die Verbindung zum Server ist fehlgeschlagen.",
            tipp = TIPP_NETZ,
        )
    }
}

/**
 * Baut die Stoerungsseite als komplettes HTML-Dokument.
 *
 * @param adresse die Adresse, die nicht erreichbar war
 * @param stoerung Grund und Tipp
 * @param erneut Adresse des Knopfs "Erneut versuchen"
 */
fun stoerungsSeite(adresse: String, stoerung: Stoerungstext, erneut: String): String =
    """
<!doctype html>
<html lang="de"><head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Kasse nicht erreichbar</title>
<style>
  html, body { margin: 0; height: 100%; }
  body { display: flex; align-items: center; justify-content: center;
         background: #f4f4f5; color: #18181b; padding: 24px;
         font-family: system-ui, -apple-system, Roboto, sans-serif; }
  .karte { width: 100%; max-width: 640px; background: #fff; border-radius: 16px;
           padding: 32px 36px; box-shadow: 0 2px 14px rgba(0,0,0,.12); }
  h1 { font-size: 28px; line-height: 1.25; margin: 0 0 16px; }
  p { font-size: 19px; line-height: 1.5; margin: 0 0 18px; }
  .adresse { font-size: 16px; word-break: break-all; background: #f4f4f5;
             border-radius: 8px; padding: 12px 14px; }
  .tipp { font-size: 17px; color: #52525b; }
  a.knopf { display: inline-block; background: #18181b; color: #fff;
            text-decoration: none; font-size: 19px; padding: 14px 28px;
            border-radius: 10px; }
</style></head>
<body><div class="karte">
  <h1>Die Kasse kann den Server nicht erreichen</h1>
  <p>${alsHtmlText(stoerung.grund)}</p>
  <p class="adresse">${alsHtmlText(adresse)}</p>
  <p class="tipp">${alsHtmlText(stoerung.tipp)}</p>
  <a class="knopf" href="${alsHtmlText(erneut)}">Erneut versuchen</a>
</div></body></html>
"""

/** HTML-sicher machen, bevor uebergebene Texte ins Dokument gelangen. */
fun alsHtmlText(roh: String): String = roh
    .replace("&", "&amp;") // muss als Erstes, sonst werden die anderen doppelt umgesetzt
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

/**
 * Stoerungstext fuer Zertifikatsfehler der gesicherten Verbindung; [fehlerart] wird im Text genannt.
 */
fun zertifikatsStoerung(fehlerart: Int): Stoerungstext =
    Stoerungstext(
        grund = "Die Verbindung zum Server ist nicht vertrauenswürdig (Zertifikat, Fehlerart $fehlerart). " +
            "Ältere Geräte kennen manche neueren Zertifikate nicht.",
        tipp = TIPP_EINSTELLUNG,
    )
