package de.quarinex.pos.bruecke

/** Platzhalter ohne angebundene Geräte: Drucken und Lade scheitern, die Suche findet nichts. */
object OhneGeraete : Geraete {
    override fun drucke(bytes: ByteArray, drucker: String?) { throw GeraetFehlt("kein Drucker konfiguriert") }
    /**
     * The search returns empty lists instead of throwing, unlike printing and the drawer.
     */
    override fun sucheDrucker() = Druckerfunde(emptyList(), emptyList())
    override fun oeffneLade() { throw GeraetFehlt("kein Drucker konfiguriert") }
    override fun druckerStatus() = "unreachable"
}
