package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow

// Function reference implementation.
internal class ProgressSettingsLoadReference19(private val receiver: ProgressControlsSettingsMenu) :
    Function0<Flow<ProgressWidgetSettings>> {
    /**
     * Distinct instances compare unequal, since equals is not overridden here.
     */
    override operator fun invoke(): Flow<ProgressWidgetSettings> = receiver.load()
}
