package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * Settings of the control center, stored with the app's preferences.
 */
@Serializable
data object ControlCenterSettings
