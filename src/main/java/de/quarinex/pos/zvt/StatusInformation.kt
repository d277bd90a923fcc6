package de.quarinex.pos.zvt

/**
 * Geparster Inhalt einer Status-Information.
 *
 * @property unzerlegteBytes Rohlänge der Daten, die nicht als TLVs geparst werden konnten.
 */
data class StatusInformation(
    val ergebnisCode: Int,
    val erfolg: Boolean,
    val beleg: Zahlungsbeleg,
    val unzerlegteBytes: Int,
)
