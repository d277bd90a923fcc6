package de.quarinex.pos

/**
 * Ob ein Unterrahmen ein HTML-Dokument laden will, das nicht zur Kasse gehoert.
 *
 * Bewusst eng gefasst: nur Ladeanfragen an einem Unterrahmen, und nur wenn sie ein
 * HTML-Dokument holen wollen. Hauptrahmen, Bilder, Skripte und Schriften bleiben so unberuehrt.
 */
fun istFremdesUnterrahmenDokument(
    istHauptrahmen: Boolean,
    acceptKopf: String?,
    url: String,
    serverUrl: String,
): Boolean {
    if (istHauptrahmen) return false
    // A request without an Accept header never counts as a foreign document. The match is a
    // case-insensitive substring, so "Text/HTML;q=0.9" also counts.
    if (acceptKopf == null || !acceptKopf.contains("text/html", ignoreCase = true)) return false
    return !gehoertZurKasse(url, serverUrl)
}
