package de.quarinex.pos.geraete

/** Ergebnis einer Dienstauflösung: ein Fund, besetzt oder nichts. */
sealed interface Aufloesung {
  data class Fund(val dienst: Dienstfund) : Aufloesung
  /**
   * Besetzt and Nichts carry no data; only Fund holds a Dienstfund.
   */
  object Besetzt : Aufloesung
  object Nichts : Aufloesung
}
