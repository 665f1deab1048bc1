package de.norlevo.octoapp.engine.models

/**
 * An id unique across providers, e.g. a spool of one material manager.
 */
data class UniqueId(
    val providerId: String,
    val id: String,
)
