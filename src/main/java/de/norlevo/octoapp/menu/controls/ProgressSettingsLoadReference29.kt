package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import kotlinx.coroutines.flow.Flow

// Function reference implementation.
internal class ProgressSettingsLoadReference29(private val receiver: ProgressControlsSettingsMenu) :
    Function0<Flow<ProgressWidgetSettings>> {
    /**
     * Holds receiver strongly, so the menu stays reachable while this exists.
     */
    override operator fun invoke(): Flow<ProgressWidgetSettings> = receiver.load()
}
