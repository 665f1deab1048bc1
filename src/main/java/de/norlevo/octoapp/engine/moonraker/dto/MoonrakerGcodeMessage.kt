/*
 * Holds one message entry decoded from JSON: its text, a type string and a time.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Every field is nullable with a null default, so missing keys still decode; time is read through
 * PythonInstantSerializer.
 */
@Serializable
data class MoonrakerGcodeMessage(
    val message: String? = null,
    @Serializable(with = PythonInstantSerializer::class)
    val time: Instant? = null,
    val type: String? = null
)
