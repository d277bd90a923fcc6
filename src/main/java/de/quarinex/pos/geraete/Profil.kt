package de.quarinex.pos.geraete

import kotlinx.serialization.Serializable

/**
 * Ein **Profil** ist ein fertig eingestelltes Betriebskonto: Server-Adresse, Drucker, Ladegerät,
 * Belegweg und Zahlungsterminal. Die Kasse kennt **mehrere** Profile nebeneinander.
 *
 * @param kennung **eindeutige** Kennung des Profils.
 * @param name von Hand vergebene Bezeichnung.
 * @param serverUrl Adresse der Kasse, gegen die sich dieses Profil verbindet.
 * @param drucker Name des Druckers, „" = kein Drucker.
 * @param ladePin Buchse des Ladegeräts.
 * @param belegweg [BELEGWEG_DRUCKER] oder [BELEGWEG_QR].
 * @param terminal Ziel des Zahlungsterminals oder „" für keines.
 */
@Serializable
data class Profil(
  val kennung: String,
  val name: String,
  val serverUrl: String,
  val drucker: String = "",
  val ladePin: Int = 2,
  val belegweg: String = BELEGWEG_DRUCKER,
  val terminal: String = ""
) {
  /**
   * Only the name changes; kennung stays as it was, so the profile keeps the key it is stored and
   * selected under.
   */
  fun umbenannt(neuerName: String): Profil = copy(name = neuerName)
}
