package de.quarinex.pos.geraete

/**
 * Die gefundenen Geräte und eine Meldung dazu.
 */
data class Suchergebnis(
    val zeilen: List<Druckerzeile>,
    val meldung: String,
)
