package de.norlevo.octoapp.engine.octoprint.dto.plugins.companion

import de.norlevo.octoapp.engine.octoprint.CommandBody
import kotlinx.serialization.Serializable

/**
 * Sent as the body of the registerForNotifications command. Nullable fields have no defaults, so
 * every caller must pass each one, even when null.
 */
@Serializable
data class AppRegistration(
    val fcmToken: String,
    val fcmTokenFallback: String?,
    val activityAutoStartToken: String?,
    val instanceId: String,
    val displayName: String,
    val displayDescription: String?,
    val model: String,
    val appVersion: String,
    val appBuild: Long,
    val appLanguage: String,
    val expireInSecs: Long?,
    val excludeNotifications: List<String>?,
) : CommandBody {
    // Declared in the body so it is serialized but left out of equals, hashCode, toString and copy
    override val command: String = "registerForNotifications"

    override fun log() {
        super.log()
    }
}
