package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings

// Function reference implementation.
internal class ProgressSettingsSaveReference22(private val receiver: ProgressControlsSettingsMenu) :
    Function1<ProgressWidgetSettings, Unit> {
    /**
     * Distinct instances compare unequal, since equals is not overridden here.
     */
    override operator fun invoke(p1: ProgressWidgetSettings) {
        receiver.save(p1)
    }
}
