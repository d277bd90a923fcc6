package de.quarinex.pos.zvt

/**
 * Ausgang eines Kassiervorgangs für den ECR, mit optionalem Beleg und Rohtext [roh].
 */
data class Zahlungsergebnis(
    val status: Zahlungsstatus,
    /** Betrag in Cent. */
    val betragCent: Long,
    val beleg: Zahlungsbeleg? = null,
    val roh: String? = null,
)
