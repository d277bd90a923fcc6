package de.quarinex.pos.geraete

/**
 * Liest und schreibt den [Profilstand] über einen [Schluesselspeicher].
 */
class Profilspeicher(private val speicher: Schluesselspeicher) {

  fun lies(): Profilstand {
    val gespeichert = speicher.lies(SCHLUESSEL_PROFILE)
    // Once "profile" exists, the old single keys are never read again.
    if (gespeichert != null) return alsProfilstand(gespeichert)
    // Noch kein Profilstand abgelegt: Drucker, Pin und Server-Adresse aus den alten Einzelschlüsseln lesen.
    val legacyDrucker = speicher.lies(SCHLUESSEL_DRUCKER).orEmpty()
    // A missing or non-numeric pin falls back to 2, matching the Profil default.
    val legacyPin = speicher.lies(SCHLUESSEL_LADEPIN)?.toIntOrNull() ?: VORGABE_LADEPIN
    val legacyUrl = speicher.lies(SCHLUESSEL_SERVER).orEmpty()
    return ausAlterAblage(legacyDrucker, legacyPin, legacyUrl)
  }

  fun schreibe(stand: Profilstand) {
    speicher.schreibe(SCHLUESSEL_PROFILE, alsText(stand))
  }
}
