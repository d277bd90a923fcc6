package de.quarinex.pos.geraete

/** Wie ein Warten auf Antwort endete. */
internal enum class Wartestand { GEANTWORTET, ABGELAUFEN, UNTERBROCHEN }
