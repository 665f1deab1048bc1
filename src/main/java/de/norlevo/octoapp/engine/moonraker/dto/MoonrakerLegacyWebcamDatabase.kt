/*
 * Models a webcam database as a read-only map from string keys to nullable webcam entries,
 * delegating every Map call to the wrapped map. A custom serializer handles decoding of the whole
 * map.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.SafeBooleanSerializer
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerLegacyWebcamDatabaseSerializer
import kotlinx.serialization.Serializable

/**
 * The generated serializer is replaced by MoonrakerLegacyWebcamDatabaseSerializer. The empty-map
 * default gives a database with no entries.
 */
@Serializable(with = MoonrakerLegacyWebcamDatabaseSerializer::class)
data class MoonrakerLegacyWebcamDatabase(
    private val webcams: Map<String, Webcam?> = emptyMap(),
) : Map<String, MoonrakerLegacyWebcamDatabase.Webcam?> by webcams {

    /**
     * Every field is nullable and defaults to null, so an absent key leaves that field null. The
     * three flags are decoded through SafeBooleanSerializer.
     */
    @Serializable
    data class Webcam(
        @Serializable(with = SafeBooleanSerializer::class)
        val enabled: Boolean? = null,
        @Serializable(with = SafeBooleanSerializer::class)
        val flipX: Boolean? = null,
        @Serializable(with = SafeBooleanSerializer::class)
        val flipY: Boolean? = null,
        val name: String? = null,
        val rotation: Float? = null,
        val service: String? = null,
        val targetFps: Float? = null,
        val targetFpsIdle: Float? = null,
        val urlStream: String? = null,
    )
}
