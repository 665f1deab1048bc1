/*
 * The view model core behind the print-tuning controls of one instance. It exposes a shared
 * tune-state stream and the baby-step intervals, and passes Z-offset and feed, flow and fan
 * changes to use cases. The state stream follows activePoll: each call to setActivePoll may switch
 * the flag, which restarts the state request with the new value. Each action reports and logs its
 * exceptions instead of rethrowing them.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOctoDelay
import de.norlevo.octoapp.base.usecase.ChangeZOffsetUseCase
import de.norlevo.octoapp.base.usecase.GetTuneStateUseCase
import de.norlevo.octoapp.base.usecase.ResetZOffsetUseCase
import de.norlevo.octoapp.base.usecase.SaveZOffsetToConfigUseCase
import de.norlevo.octoapp.base.usecase.TunePrintUseCase
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.models.tune.TuneState
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import de.norlevo.octoapp.engine.models.settings.Settings as EngineSettings

class TuneControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
    private val changeZOffsetUseCase = SharedBaseInjector.get().changeZOffsetUseCase()
    private val resetZOffsetUseCase = SharedBaseInjector.get().resetZOffsetUseCase()
    private val saveZOffsetToConfigUseCase = SharedBaseInjector.get().saveZOffsetToConfigUseCase()
    private val tunePrintUseCase = SharedBaseInjector.get().tunePrintUseCase()
    private val getTuneStateUseCase = SharedBaseInjector.get().getTuneStateUseCase()
    /**
     * Starts as false, so the state is requested with polling off until setActivePoll(true) is
     * called.
     */
    private val activePoll = MutableStateFlow(false)
    val state: SharedFlow<TuneState>

    // Falls back to the default intervals when the instance has no settings
    val babyStepIntervals: Flow<Settings> = printerConfigRepository.instanceInformationFlow(instanceId)
        .map { Settings(it?.settings?.babyStepIntervals ?: EngineSettings().babyStepIntervals) }
        .distinctUntilChanged()

    init {
        // flatMapLatest cancels the running state flow whenever the flag changes. shareIn then
        // lets every collector share one upstream. With the default replay of zero, a late
        // subscriber sees only later emissions.
        state = activePoll.flatMapLatest {
            getTuneStateUseCase.execute(GetTuneStateUseCase.Params(instanceId, it))
        }.shareIn(appScope, started = SharingStarted.whileSubscribedOctoDelay)
    }

    /**
     * The try is an expression. On success the function returns the use case's result, and after a
     * caught exception the catch branch yields Unit.
     */
    suspend fun changeOffset(changeMm: Float) = try {
        changeZOffsetUseCase.execute(ChangeZOffsetUseCase.Param(change = changeMm, instanceId = instanceId))
    } catch (e: Exception) {
        reportException(e)
        Napier.e(tag = tag, message = "Encountered exception while changing Z offset", throwable = e)
    }

    suspend fun resetOffset() = try {
        resetZOffsetUseCase.execute(ResetZOffsetUseCase.Param(instanceId = instanceId))
    } catch (e: Exception) {
        reportException(e)
        Napier.e(tag = tag, message = "Encountered exception while resetting Z offset", throwable = e)
    }


    suspend fun saveOffsetToConfig() = try {
        saveZOffsetToConfigUseCase.execute(SaveZOffsetToConfigUseCase.Param(instanceId = instanceId))
    } catch (e: Exception) {
        reportException(e)
        Napier.e(tag = tag, message = "Encountered exception while resetting Z offset", throwable = e)
    }

    /**
     * toInt truncates, so a feed rate of 99.7 is sent as 99. A null stays null, and the fan speed
     * map is passed through unchanged.
     */
    suspend fun applyChanges(feedRate: Float?, flowRate: Float?, fanSpeeds: Map<String, Float>?) = try {
        tunePrintUseCase.execute(
            TunePrintUseCase.Param(
                feedRatePercentage = feedRate?.toInt(),
                flowRatePercentage = flowRate?.toInt(),
                fanSpeedPercentages = fanSpeeds,
                instanceId = instanceId,
            )
        )
    } catch (e: Exception) {
        reportException(e)
        Napier.e(tag = tag, message = "Encountered exception while applying value", throwable = e)
    }

    fun setActivePoll(active: Boolean) {
        // MutableStateFlow ignores a value equal to the current one, so calling this twice with
        // true does not restart the state request.
        activePoll.update { active }
    }

    /**
     * Wrapped in a data class so distinctUntilChanged compares the interval lists by value.
     */
    data class Settings(
        val babyStepIntervals: List<Float>,
    )

    companion object {
        private const val tag = "TuneControlsViewModelCore"
    }
}
