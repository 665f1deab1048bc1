/*
 * Serializable plugin list in which absent fields decode to defaults: an empty list, enabled
 * false, version null.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.pluginmanager

import kotlinx.serialization.Serializable

@Serializable
data class PluginList(
    val plugins: List<Plugin> = listOf()
) {

    @Serializable
    data class Plugin(
        val key: String,
        val enabled: Boolean = false,
        val version: String? = null
    )
}
