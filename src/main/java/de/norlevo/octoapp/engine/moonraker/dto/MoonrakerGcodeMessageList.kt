/*
 * Wraps a list of MoonrakerGcodeMessage entries as one serializable value.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerGcodeMessageListSerializer
import kotlinx.serialization.Serializable

/**
 * MoonrakerGcodeMessageListSerializer, not a generated serializer, decides how this list maps to
 * and from JSON.
 */
@Serializable(MoonrakerGcodeMessageListSerializer::class)
data class MoonrakerGcodeMessageList(
    val messages: List<MoonrakerGcodeMessage>
)
