package de.quarinex.pos.geraete

/**
 * Kleiner Schlüsselspeicher: liest und schreibt Werte unter einem Schlüssel.
 */
interface Schluesselspeicher {
    /**
     * May return null, so callers need their own fallback value.
     */
    fun lies(schluessel: String): String?
    fun schreibe(schluessel: String, wert: String)
}
