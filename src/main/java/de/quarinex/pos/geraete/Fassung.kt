/*
 * kotlinx.serialization record holding a version string, an integer versionCode and datei.
 */
package de.quarinex.pos.geraete

import kotlinx.serialization.Serializable

@Serializable
data class Fassung(
    val version: String,
    val versionCode: Int,
    val datei: String,
)
