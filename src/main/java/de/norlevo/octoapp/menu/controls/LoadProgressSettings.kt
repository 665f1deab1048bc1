/*
 * Wraps a ProgressControlsSettingsMenu as a zero-argument function, so code expecting Function0
 * can get its settings flow by calling it.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow

// Function reference implementation.
internal class LoadProgressSettings(private val receiver: ProgressControlsSettingsMenu) :
    Function0<Flow<ProgressWidgetSettings>> {
    override operator fun invoke(): Flow<ProgressWidgetSettings> = receiver.load()
}
