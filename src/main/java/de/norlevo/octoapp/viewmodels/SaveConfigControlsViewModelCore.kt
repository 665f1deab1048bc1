/*
 * Exposes whether the printer has a pending settings save and lets the UI run that save. Each
 * current message for this instance becomes a State, and only changed values reach collectors.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.PerformPendingSettingsSave
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class SaveConfigControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    data class State(
        val saveConfigPending: Boolean
    )

    private val printerProvider: PrinterEngineProvider = SharedBaseInjector.get().printerEngineProvider
    private val performSave: PerformPendingSettingsSave = SharedBaseInjector.get().performPendingSettingsSave()

    /**
     * flowOn runs the message source and the mapping on Dispatchers.Default. distinctUntilChanged
     * compares States by data-class equality, so several messages in a row with the flag true emit
     * once.
     */
    val state: Flow<State> = printerProvider.passiveCurrentMessageFlow(
        tag = "save-config",
        instanceId = instanceId,
    ).map {
        State(saveConfigPending = it.pendingSettingsSave)
    }.flowOn(
        Dispatchers.Default
    ).distinctUntilChanged()

    suspend fun saveConfig() {
        try {
            performSave.execute(param = PerformPendingSettingsSave.Params(instanceId = instanceId))
        } catch (e: Exception) {
            // The Exception is reported rather than rethrown, so the calling coroutine carries on
            // after a failed save.
            reportException(e)
        }
    }
}
