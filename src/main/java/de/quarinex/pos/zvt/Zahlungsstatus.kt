package de.quarinex.pos.zvt

/** Ausgang der Zahlung für den ECR. */
enum class Zahlungsstatus {
    ERFOLG,
    ABGELEHNT,
    ABGEBROCHEN,
    ZEITUEBERLAUF,
    FEHLER,
}
