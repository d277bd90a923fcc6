package de.quarinex.pos.bruecke

/** Ergebnis der Druckersuche: lokale Gerätenamen und Funde im Netz. */
data class Druckerfunde(val lokal: List<String>, val netz: List<Druckerfund>)
