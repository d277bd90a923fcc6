/*
 * Serializable holder for a list of Fassung entries, empty when input omits the field.
 */
package de.quarinex.pos.geraete

import kotlinx.serialization.Serializable

@Serializable
internal data class Feed(val fassungen: List<Fassung> = emptyList())
