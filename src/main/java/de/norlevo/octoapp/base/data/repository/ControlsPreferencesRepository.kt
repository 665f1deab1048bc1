package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.data.models.ControlsPreferences
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedcommon.io.settingsJson

/**
 * The order and visibility of the controls of each controls list.
 */
class ControlsPreferencesRepository(settingsStore: SettingsStore) {

    private val settings = settingsStore.forNameSpace("controls-preferences")

    fun setWidgetOrder(listId: String, preferences: ControlsPreferences) {
        settings.putString(listId, settingsJson.encodeToString(ControlsPreferences.serializer(), preferences))
    }
}
