package de.quarinex.pos.bruecke

/** Schnittstelle der Hardware: drucken, Lade öffnen, Drucker suchen, Zustand. */
interface Geraete {
  /**
   * Only drucke and oeffneLade declare GeraetFehlt; search and status return values.
   */
  @Throws(GeraetFehlt::class) fun drucke(bytes: ByteArray, drucker: String?)
  fun sucheDrucker(): Druckerfunde
  @Throws(GeraetFehlt::class) fun oeffneLade()
  fun druckerStatus(): String
}
