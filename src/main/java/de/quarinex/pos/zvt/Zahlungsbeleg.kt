package de.quarinex.pos.zvt

/**
 * Belegdaten einer Zahlung; alle Felder sind optional.
 */
data class Zahlungsbeleg(
    val kartenmarke: String? = null,
    val traceNummer: String? = null,
    val terminalId: String? = null,
    val autorisierungsCode: String? = null,
    val aid: String? = null,
    val belegtext: String? = null,
    val betragCent: Long? = null,
)
