package de.quarinex.pos.geraete

import kotlinx.serialization.json.Json

/** Stabiler Kanal. */
const val KANAL_STABIL = "stabil"

/** Betakanal. */
const val KANAL_BETA = "beta"

const val FEED_STABIL = "releases.json"

const val FEED_BETA = "releases.beta.json"

const val AKTUALISIERUNG_NICHT_STILL = true

private val JSON = Json { ignoreUnknownKeys = true } // das Feed darf neue Felder bekommen, ohne alte Apps zu stören

/**
 * Die neueste Fassung im Feed mit gesetzter Datei und höherem Code als [eigenerCode]; sonst null.
 * Ein leeres oder unlesbares Feed gilt als „keine neuere Fassung".
 */
fun neuereFassung(feedText: String?, eigenerCode: Int): Fassung? {
    val feed = try {
        // Null or blank text and any decode error all end as null, so the update check never
        // throws here.
        if (feedText.isNullOrBlank()) null else JSON.decodeFromString(Feed.serializer(), feedText)
    } catch (_: Exception) { null } ?: return null
    // Entries without a file are skipped, and an equal code is not newer. Example: own code 41 and
    // feed codes 41 and 43 give 43.
    return feed.fassungen
        .filter { it.datei.isNotBlank() && it.versionCode > eigenerCode }
        .maxByOrNull { it.versionCode }
}

/** Der Downloadhost: die Fassungen und neben ihnen die Feeds. */
const val DOWNLOAD_WURZEL = "https://downloads.kasse.example/pos-android/"

/** Vollständige Adresse der APK am Downloadhost. */
fun adresseVon(f: Fassung, wurzel: String = DOWNLOAD_WURZEL): String = wurzel + f.datei

/** Der Hinweistext zu einer neuen Fassung. */
fun aktualisierungshinweis(f: Fassung): String =
  "Version ${f.version} ist da — jetzt einspielen"

/** Die zu prüfenden Feeds: im Betakanal Beta- und stabile Liste, sonst nur die stabile. */
fun feedsFuer(kanal: String): List<String> =
  if (kanal == KANAL_BETA) listOf(FEED_BETA, FEED_STABIL) else listOf(FEED_STABIL)

/** Von mehreren gelesenen Feeds gilt die höchste gefundene Code-Zahl. */
fun neuesteFassung(feedTexte: List<String>, eigenerCode: Int): Fassung? =
  feedTexte.mapNotNull { neuereFassung(it, eigenerCode) }.maxByOrNull { it.versionCode }

/**
 * Ob der gewählte Kanal zur laufenden Fassung passt: eine Betafassung trägt -beta, die stabile nicht.
 * Unbekannte Kanäle passen nie.
 */
fun kanalPasstZurFassung(kanal: String, versionName: String): Boolean = when (kanal) {
  // Any name containing -beta counts: 2.3.0-beta1 fits beta, and 2.3.0 fits stabil.
  KANAL_BETA -> versionName.contains("-beta")
  KANAL_STABIL -> !versionName.contains("-beta")
  else -> false
}
