package de.quarinex.pos.geraete

/** Ausgang eines Speicherversuchs der Maske: fertig oder Absage mit dem Satz für den Bediener. */
sealed interface Speicherausgang {
    object Fertig : Speicherausgang
    data class Absage(val text: String) : Speicherausgang
}
