package de.quarinex.pos.geraete

/** Ein gefundener Netzdienst: Name, Adresse und Port. */
data class Dienstfund(val name: String, val adresse: String, val port: Int)
