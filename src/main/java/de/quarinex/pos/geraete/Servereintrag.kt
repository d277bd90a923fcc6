package de.quarinex.pos.geraete

/**
 * Ein Server, auf den die Kasse zugreifen kann.
 *
 * Die Adresse, nicht der Name, wird gespeichert. Der Name ist das Etikett, das der Nutzer sieht.
 */
data class Servereintrag(val name: String, val adresse: String)
