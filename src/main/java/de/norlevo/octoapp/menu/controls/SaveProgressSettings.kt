/*
 * Wraps a ProgressControlsSettingsMenu as a one-argument function, so code expecting Function1 can
 * save settings through it.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings

// Function reference implementation.
internal class SaveProgressSettings(private val receiver: ProgressControlsSettingsMenu) :
    Function1<ProgressWidgetSettings, Unit> {
    override operator fun invoke(settings: ProgressWidgetSettings) {
        // Any value that save returns is dropped, so the function's result stays Unit.
        receiver.save(settings)
    }
}
