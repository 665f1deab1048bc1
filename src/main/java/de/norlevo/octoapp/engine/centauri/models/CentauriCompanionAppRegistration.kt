/*
 * A serializable value holding tokens, identity, app version and optional expiry and exclusion
 * data.
 */
package de.norlevo.octoapp.engine.centauri.models

import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default Json settings every key, nullable ones included, must
 * be present when decoding.
 */
@Serializable
data class CentauriCompanionAppRegistration(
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
    val expiresAt: Long?,
    val excludeNotifications: List<String>?,
)
