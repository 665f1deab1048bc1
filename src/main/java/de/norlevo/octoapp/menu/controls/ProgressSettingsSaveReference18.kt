package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings

// Function reference implementation.
internal class ProgressSettingsSaveReference18(private val receiver: ProgressControlsSettingsMenu) :
    Function1<ProgressWidgetSettings, Unit> {
    /**
     * Holds receiver strongly, so the menu stays reachable while this exists.
     */
    override operator fun invoke(p1: ProgressWidgetSettings) {
        receiver.save(p1)
    }
}
