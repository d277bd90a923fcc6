package de.quarinex.pos.geraete

/** Ein Netzdrucker: Adresse und TCP-Port, an den die Rohbytes gehen. */
data class Druckerziel(val host: String, val port: Int)
