package de.quarinex.pos.geraete

/** Wie ein Warten auf Antwort endete. */
private enum class Wartestand { GEANTWORTET, ABGELAUFEN, UNTERBROCHEN }
