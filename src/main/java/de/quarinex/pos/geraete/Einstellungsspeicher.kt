package de.quarinex.pos.geraete

private const val SCHLUESSEL_SERVER = "serverUrl"
private const val SCHLUESSEL_PROFILE = "profile"
private const val SCHLUESSEL_DRUCKER = "drucker"
private const val SCHLUESSEL_LADEPIN = "ladePin"
/**
 * This contains exactly the default and the alternative pin below.
 */
internal val ERLAUBTE_LADEPINS = setOf(2, 5)
private const val VORGABE_LADEPIN = 2
private const val ALTERNATIVER_LADEPIN = 5
