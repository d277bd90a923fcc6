package de.quarinex.pos

/** Grund einer Stoerung und Tipp, was zu tun ist. */
class Stoerungstext(val grund: String, val tipp: String)
