package de.quarinex.pos.geraete

/** Ein Bildschirm des Geräts. */
data class Schirm(
    val kennung: Int,
    val istHauptschirm: Boolean,
    val breite: Int,
    val hoehe: Int,
)
