package de.quarinex.pos.bruecke

/** Ein benötigtes Gerät fehlt oder ist nicht eingerichtet. */
class GeraetFehlt(nachricht: String) : Exception(nachricht)
