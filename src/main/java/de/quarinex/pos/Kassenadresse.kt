package de.quarinex.pos

import de.quarinex.pos.geraete.SERVERLISTE

import java.net.URI

/**
 * Ob eine Seitenadresse zur Kasse gehört: gleiches Schema, gleicher Host (Groß- und
 * Kleinschreibung zählen nicht) und gleicher Port wie der eingestellte Server. Eine fehlende oder
 * unlesbare Adresse gehört nie dazu. Daran hängen die Brücke, das Verbleiben in der WebView und
 * das Kundendisplay.
 */
fun gehoertZurKasse(adresse: String?, serverUrl: String): Boolean {
    val seite = alsUri(adresse) ?: return false
    val server = alsUri(serverUrl) ?: return false
    return seite.scheme.equals(server.scheme, ignoreCase = true) &&
        seite.host.equals(server.host, ignoreCase = true) &&
        wirksamerPort(seite) == wirksamerPort(server)
}

/** Die Adresse, die die Kasse öffnet; ohne Server die des ersten Eintrags der Serverliste. */
fun startAdresse(serverUrl: String?): String =
    serverUrl?.takeIf { it.isNotBlank() } ?: SERVERLISTE.first().adresse

/** null, wenn die Adresse fehlt, unlesbar ist oder keinen Host nennt (etwa about:blank). */
private fun alsUri(adresse: String?): URI? = try {
    adresse?.let { URI(it) }?.takeIf { it.scheme != null && it.host != null }
} catch (e: Exception) {
    null
}

/** Ohne Portangabe gilt der Port des Schemas: https://kasse und https://kasse:443 sind gleich. */
private fun wirksamerPort(uri: URI): Int = when {
    uri.port != -1 -> uri.port
    uri.scheme.equals("https", ignoreCase = true) -> 443
    uri.scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}
