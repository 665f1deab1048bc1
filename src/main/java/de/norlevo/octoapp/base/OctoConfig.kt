package de.norlevo.octoapp.base

/**
 * The app's remote configuration. Nothing is fetched from a remote service here, so each field
 * answers its default.
 */
object OctoConfig {
    fun <T> get(field: OctoConfigField<T>): T = field.default
}
