/*
 * What the OctoEverywhere plugin reports: its version and printer id, both optional.
 */
package de.norlevo.octoapp.engine.models.remote

data class OctoEverywhereStatus(
    val pluginVersion: String? = null,
    val printerId: String? = null,
)
