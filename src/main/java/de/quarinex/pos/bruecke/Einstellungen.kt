/*
 * Bundles the bridge settings: printer, drawer pin, server URL, receipt route and optional
 * terminal.
 */
package de.quarinex.pos.bruecke

/**
 * Callers must pass drucker, ladePin and serverUrl, since only the last two fields have defaults.
 */
data class Einstellungen(val drucker: String, val ladePin: Int,
                         val serverUrl: String,
                         // Belegweg, Vorgabe "drucker".
                         val belegweg: String = "drucker",
                         // Terminal; leer = keins.
                         val terminal: String = "")
