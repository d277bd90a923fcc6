@file:JvmName("BrueckenWirtKt")

package de.quarinex.pos.bruecke

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Sent to the page in place of any command result when the origin check fails.
 */
internal const val HERKUNFT_PASST_NICHT =
    "die geladene Seite gehört nicht zur eingestellten Serveradresse"

/**
 * Every failure other than GeraetFehlt is shown with this text, so internal exception messages
 * never reach the operator.
 */
internal const val UNERWARTET =
    "der Vorgang ist unerwartet fehlgeschlagen — bitte erneut versuchen und sonst den Support verständigen"

/** Der Inhalt als Kotlin-Text — null, wenn das Element JSON-null ist. */
internal fun JsonPrimitive.textOrNull(): String? = if (this is JsonNull) null else content
