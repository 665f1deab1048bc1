/*
 * Holds the status reported by the companion plugin. Every field is optional and defaults to null,
 * so missing JSON keys still decode. The JSON key "lastSeen" is parsed into lastSeenAt by
 * PythonInstantSerializer.
 */
package de.norlevo.octoapp.engine.bambu.models

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class BambuCompanionPluginStatus(
    val printerId: String? = null,
    val pluginVersion: String? = null,
    @SerialName("lastSeen")
    @Serializable(with = PythonInstantSerializer::class)
    val lastSeenAt: Instant? = null,
    val encryptionKey: String? = null,
)
