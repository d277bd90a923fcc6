package de.quarinex.pos.geraete

/** Was mit der Uhr geschehen soll: starten, abbrechen oder nichts. */
enum class Uhrbefehl { STARTEN, ABBRECHEN, NICHTS }
