package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * Settings of the file manager, stored with the app's preferences.
 */
@Serializable
data object FileManagerSettings
