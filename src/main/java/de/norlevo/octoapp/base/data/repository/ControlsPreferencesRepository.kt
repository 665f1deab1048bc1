package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.data.models.ControlsPreferences
import de.norlevo.octoapp.sharedcommon.io.SettingsStore
import de.norlevo.octoapp.sharedcommon.io.settingsJson

/**
 * The order and visibility of the controls of each controls list.
 */
class ControlsPreferencesRepository(settingsStore: SettingsStore) {

    private val settings = settingsStore.forNameSpace("controls-preferences")

    /**
     * The saved order of [listId]; with none saved, the controls' own order and none hidden.
     */
    fun getWidgetOrder(listId: String) = settings.getStringOrNull(listId)
        ?.let { settingsJson.decodeFromString(ControlsPreferences.serializer(), it) }
        ?: ControlsPreferences(listId)

    fun setWidgetOrder(listId: String, preferences: ControlsPreferences) {
        settings.putString(listId, settingsJson.encodeToString(ControlsPreferences.serializer(), preferences))
    }
}
