package de.quarinex.pos.geraete

import de.quarinex.pos.Stoerungstext

/** Älteste Chrome-Hauptversion, die die Kasse voraussetzt. */
const val MINDEST_CHROME = 103

/** Die Chrome-Hauptversion der Kennung, oder null, wenn sie keine trägt. */
fun chromeHauptversion(userAgent: String?): Int? =
  userAgent?.let { Regex("Chrome/(\\d+)\\.").find(it)?.groupValues?.get(1)?.toIntOrNull() }

/**
 * Der Browserbefund als Störungstext, oder null, wenn keine Chrome-Version erkennbar
 * oder sie neu genug ist.
 */
fun browserBefund(userAgent: String?): Stoerungstext? {
  // A user agent without a Chrome token yields no finding rather than a failure.
  val version = chromeHauptversion(userAgent) ?: return null
  // The limit is inclusive: Chrome/103.0 passes, and Chrome/102.0.5005 yields a finding naming
  // 102.
  if (version >= MINDEST_CHROME) return null
  return Stoerungstext(
      "Der eingebaute Browser dieses Geräts ist zu alt: Chrome $version, " +
          "die Kasse braucht mindestens Chrome $MINDEST_CHROME.",
      "Bitte im Play Store „Chrome“ und „Android System WebView“ aktualisieren. " +
          "Unter Android 7 bis 9 zusätzlich in den Entwickleroptionen bei " +
          "„WebView-Implementierung“ Chrome wählen. Danach Quarinex POS ganz beenden und neu öffnen.",
  )
}
