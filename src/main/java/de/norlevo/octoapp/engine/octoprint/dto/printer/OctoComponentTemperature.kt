/*
 * Carries one component's actual, target and offset temperatures as serializable data.
 */
package de.norlevo.octoapp.engine.octoprint.dto.printer

import de.norlevo.octoapp.engine.framework.json.SafeFloatSerializer
import kotlinx.serialization.Serializable

/**
 * Each reading is decoded through SafeFloatSerializer and stays null when absent from the input.
 */
@Serializable
data class OctoComponentTemperature(
    @Serializable(with = SafeFloatSerializer::class) val actual: Float? = null,
    @Serializable(with = SafeFloatSerializer::class) val target: Float? = null,
    @Serializable(with = SafeFloatSerializer::class) val offset: Float? = null,
)
