/*
 * Key strings for stored settings, and the ladePin values that are permitted.
 */
package de.quarinex.pos.geraete

internal const val SCHLUESSEL_SERVER = "serverUrl"
internal const val SCHLUESSEL_PROFILE = "profile"
internal const val SCHLUESSEL_DRUCKER = "drucker"
internal const val SCHLUESSEL_LADEPIN = "ladePin"
/**
 * Holds exactly 2 and 5; the constants below are inlined, so their later declaration works.
 */
internal val ERLAUBTE_LADEPINS = setOf(VORGABE_LADEPIN, ALTERNATIVER_LADEPIN)
internal const val VORGABE_LADEPIN = 2
private const val ALTERNATIVER_LADEPIN = 5
