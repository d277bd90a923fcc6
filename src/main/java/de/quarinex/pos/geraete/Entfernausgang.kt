package de.quarinex.pos.geraete

/** Ausgang: fertig mit neuem Profilstand oder Absage mit Begründung. */
sealed interface Entfernausgang {
    /**
     * Fertig carries the new profile state, while Absage carries only the reason text.
     */
    data class Fertig(val stand: Profilstand) : Entfernausgang
    data class Absage(val text: String) : Entfernausgang
}
