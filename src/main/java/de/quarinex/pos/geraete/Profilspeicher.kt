package de.quarinex.pos.geraete

/**
 * Liest und schreibt den [Profilstand] über einen [Schluesselspeicher].
 */
class Profilspeicher(private val speicher: Schluesselspeicher) {

  fun lies(): Profilstand {
    val gespeichert = speicher.lies("profile")
    // Once "profile" exists, the old single keys are never read again.
    if (gespeichert != null) return alsProfilstand(gespeichert)
    // Noch kein Profilstand abgelegt: Drucker, Pin und Server-Adresse aus den alten Einzelschlüsseln lesen.
    val legacyDrucker = speicher.lies("drucker").orEmpty()
    // A missing or non-numeric pin falls back to 2, matching the Profil default.
    val legacyPin = speicher.lies("ladePin")?.toIntOrNull() ?: 2
    val legacyUrl = speicher.lies("serverUrl").orEmpty()
    return ausAlterAblage(legacyDrucker, legacyPin, legacyUrl)
  }

  fun schreibe(stand: Profilstand) {
    speicher.schreibe("profile", alsText(stand))
  }
}
