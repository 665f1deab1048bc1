package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * Settings of the control center, stored with the app's preferences: the order of the printers'
 * lists, which [PrinterConfigurationV3]'s natural order follows.
 */
@Serializable
data class ControlCenterSettings(
    val sortBy: SortBy = SortBy.Label,
) {
    enum class SortBy {
        // By name
        Label,

        // The printer signed in last first
        LastUsed,
    }
}
