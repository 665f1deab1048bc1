package de.norlevo.octoapp.base

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig

/**
 * The app's remote configuration, read from Firebase Remote Config; a field it holds no value for
 * answers its default.
 */
object OctoConfig {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(field: OctoConfigField<T>): T = when (val default = field.default) {
        is String -> Firebase.remoteConfig.getString(field.key).ifEmpty { default } as T
        else -> default
    }
}
