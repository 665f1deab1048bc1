/*
 * Pairs the printer's current job message, observed passively, with two progress widget settings
 * from the preferences: one for the controls and one for the fullscreen webcam. A new state
 * follows each new message and each change to either setting.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.ProgressWidgetSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.event.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The printer's job as the progress control shows it, with the progress settings of the controls
 * and of the fullscreen webcam.
 */
class ProgressControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val preferences = SharedBaseInjector.get().preferences
    /**
     * Both settings are read from the same preference updates, and distinctUntilChanged drops
     * updates that change neither of them.
     */
    private val settings = combine(
        preferences.updatedFlow.map { it.progressWidgetSettings },
        preferences.updatedFlow.map { it.webcamFullscreenProgressWidgetSettings },
        ::progressSettingsPair,
    ).distinctUntilChanged()

    val state: Flow<State> = combine(
        SharedBaseInjector.get().printerEngineProvider.passiveCurrentMessageFlow(tag = "ProgressControlsViewModelCore", instanceId = instanceId),
        settings,
    ) { current, (settings, fullscreenSettings) -> State(current, settings, fullscreenSettings) }

    data class State(
        val current: Message.Current,
        val settings: ProgressWidgetSettings,
        val fullscreenSettings: ProgressWidgetSettings,
    )
}
