package de.quarinex.pos.zvt

/** Felder einer PT-zu-ECR-Statusnachricht, die für den ECR relevant sind. */
data class Statusfelder(
    val ergebnisCode: Int,
    val betragCent: Long? = null,
    val traceNummer: String? = null,
    val terminalId: String? = null,
    val kartenTypCode: Int? = null,
    val belegtext: String? = null,
)
