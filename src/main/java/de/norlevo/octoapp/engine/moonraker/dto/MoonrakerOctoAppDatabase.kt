/*
 * Serializable shapes for a database document with an optional public section and a per-app
 * record. The public section holds a printer id, plugin version, an encryption key and a last-seen
 * time decoded by PythonInstantSerializer. It also answers whether the other side counts as
 * running.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * The public section defaults to null, so a document without it still decodes.
 */
@Serializable
@OptIn(ExperimentalTime::class)
data class MoonrakerOctoAppDatabase(
    val public: Public? = null,
) {
    /**
     * Times here stay raw Doubles, not Instants. Only fcmTokenFallback has a default value.
     */
    @Serializable
    data class App(
        @SerialName("appBuild")
        val appBuild: Long,
        @SerialName("appLanguage")
        val appLanguage: String,
        @SerialName("appVersion")
        val appVersion: String,
        @SerialName("displayDescription")
        val displayDescription: String?,
        @SerialName("activityAutoStartToken")
        val activityAutoStartToken: String?,
        @SerialName("displayName")
        val displayName: String,
        @SerialName("expireAt")
        val expireAt: Double,
        @SerialName("fcmToken")
        val fcmToken: String,
        @SerialName("fcmTokenFallback")
        val fcmTokenFallback: String? = null,
        @SerialName("instanceId")
        val instanceId: String,
        @SerialName("lastSeenAt")
        val lastSeenAt: Double,
        @SerialName("model")
        val model: String,
        @SerialName("excludeNotifications")
        val excludeNotifications: List<String>?,
    )

    /**
     * isRunning uses a strict comparison, so a missing lastSeenAt (treated as DISTANT_PAST) gives
     * false. Seen 9 minutes ago gives true, and exactly 10 minutes ago gives false.
     */
    @Serializable
    data class Public(
        @SerialName("printerId")
        val printerId: String? = null,
        @SerialName("pluginVersion")
        val pluginVersion: String? = null,
        @SerialName("lastSeen")
        @Serializable(with = PythonInstantSerializer::class)
        val lastSeenAt: Instant? = null,
        @SerialName("encryptionKey")
        val encryptionKey: String? = null,
    ) {
        // Running if seen within the last 10 minutes
        fun isRunning(): Boolean =
            Clock.System.now() - (lastSeenAt ?: Instant.DISTANT_PAST) < 10.toDuration(DurationUnit.MINUTES)
    }
}
