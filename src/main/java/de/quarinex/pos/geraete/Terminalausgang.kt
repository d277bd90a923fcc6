package de.quarinex.pos.geraete

/**
 * Sealed, so a when over the outcome must handle both Gut and Absage.
 */
sealed interface Terminalausgang {
    /** Das Terminal hat bestätigt. */
    data class Gut(val transport: String) : Terminalausgang

    /** Absage; [text] nennt den Grund. */
    data class Absage(val text: String) : Terminalausgang
}
