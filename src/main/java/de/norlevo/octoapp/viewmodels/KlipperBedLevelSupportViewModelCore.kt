package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.sharedcommon.ext.format
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry

/**
 * Merges three Klipper bed levelling processes into one State. When more than one is active,
 * screws tilt results win over bed screws, and bed screws win over manual probe.
 */
class KlipperBedLevelSupportViewModelCore(
    instanceId: String,
) : BaseViewModelCore(instanceId) {

    companion object {
        private const val TAG = "KlipperBedLevelSupportViewModelCore"
        private const val ACCEPT = "ACCEPT"
        private const val ABORT = "ABORT"
        private const val SCREWS_TILT_CALCULATE = "SCREWS_TILT_CALCULATE"
        private const val ADJUSTED = "ADJUSTED"
    }

    private val serialCommunicationLogsRepository = SharedBaseInjector.get().serialCommunicationLogsRepository
    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
    private val printerEngineProvider = SharedBaseInjector.get().printerEngineProvider
    private val executeGcodeCommandUseCase = SharedBaseInjector.get().executeGcodeCommandUseCase()
    /**
     * Holds the last emitted state for executeCommand to check.
     */
    private var stateCache = MutableStateFlow<State>(State.Idle)

    // region States
    sealed class State {
        abstract val title: String

        // Shown when no process is active, so its title is empty.
        data object Idle : State() {
            override val title = ""
        }

        data class BedScrewsAdjust(
            val screws: List<Screw>,
            val acceptCommand: String = ACCEPT,
            val abortCommand: String = ABORT,
            val adjustedCommand: String = ADJUSTED,
        ) : State() {
            override val title = "Bed Screws Adjust"

            data class Screw(
                val name: String,
                val description: String,
                val active: Boolean,
                val accepted: Boolean,
            )
        }

        data class ScrewsTiltCalculateResult(
            val screws: List<Screw>,
            val date: Instant,
            val retryCommand: String = SCREWS_TILT_CALCULATE,
        ) : State() {
            override val title = "Screws Tilt Calculate"

            data class Screw(
                val name: String,
                val description: String,
                val adjustment: String?,
                val adjustmentClockwise: Boolean?,
            )
        }

        data class ManualProbe(
            val forProbe: Boolean,
            val zPosition: Float,
            val zPositionLower: Float?,
            val zPositionUpper: Float?,
            val acceptCommand: String = ACCEPT,
            val abortCommand: String = ABORT,
            val upCommand: String = "TESTZ Z=+",
            val downCommand: String = "TESTZ Z=-",
            val muggeseggeleUpCommand: String = "TESTZ Z=++",
            val muggeseggeleDownCommand: String = "TESTZ Z=--",
            val advancedCommands: List<AdvancedCommand> = listOf(
                0.005f,
                0.01f,
                0.05f,
                0.1f,
                1f,
                -0.005f,
                -0.01f,
                -0.05f,
                -0.1f,
                -1f,
            ).map(::AdvancedCommand)
        ) : State() {
            /**
             * The title depends on the instance's adjustBedWithProbe capability, not on the probe
             * message itself.
             */
            override val title = if (forProbe) "Probe Calibrate" else "Z-Endstop Calibrate"

            data class AdvancedCommand(
                val label: String,
                val command: String,
            ) {
                /**
                 * The command uses the Float's default text, e.g. 0.005f gives "TESTZ Z=0.005" and
                 * 1f gives "TESTZ Z=1.0".
                 */
                constructor(distance: Float) : this(
                    label = (if (distance > 0) "+" else "-") + distance.format(maxDecimals = 10),
                    command = "TESTZ Z=$distance"
                )
            }
        }
    }
    // endregion

    // region ScrewsTiltCalculate
    private val filteredScrewsTiltCalculateResult: Flow<TuneState.ManualProcesses.ScrewsTiltAdjust> = printerEngineProvider
        .passiveCurrentMessageFlow("bed-level-support-screws-tilt", instanceId)
        .map { it.tuneState?.processes }
        .distinctUntilChanged()
        .filterNotNull()
        .map { it.screwsTiltAdjust }
        .combine(
            flow {
                // Captured once when the state flow is collected, not when this class is built, so
                // each new collector gets its own cut-off time.
                emit(Clock.System.now())
            }
        ) { result, startedAt ->
            // Only results created after this screen was opened are shown
            result?.takeIf { it.timestamp >= startedAt }
        }
        .filterNotNull()
        .distinctUntilChanged()
    /**
     * Emits nothing until a screws tilt result newer than the cut-off arrives, because combine
     * waits for both sources.
     */
    private val screwsTiltCalculate: Flow<State.ScrewsTiltCalculateResult> = printerConfigRepository.instanceInformationFlow(instanceId)
        .map { it?.settings?.plugins?.screwsTiltAdjust?.screws }
        .distinctUntilChanged()
        .combine(filteredScrewsTiltCalculateResult) { screws, state ->
            State.ScrewsTiltCalculateResult(
                retryCommand = screws?.retryCommand?.ifBlank { null } ?: SCREWS_TILT_CALCULATE,
                date = state.timestamp,
                screws = state.screws.mapIndexed { index, screw ->
                    State.ScrewsTiltCalculateResult.Screw(
                        name = screws?.labels?.getOrNull(index) ?: "Screw Set ${index + 1}",
                        description = screw.description,
                        adjustment = screw.adjustment,
                        adjustmentClockwise = screw.isClockwise,
                    )
                }
            )
        }
    // endregion

    // region BedScrewsAdjust
    private val bedScrews = printerConfigRepository.instanceInformationFlow(instanceId)
        .map { it?.settings?.plugins?.bedScrews?.screws }
        .distinctUntilChanged()
        .combine(
            printerEngineProvider
                .passiveCurrentMessageFlow("bed-level-support-bed-screws", instanceId)
                .map { it.tuneState }
                .distinctUntilChanged()
        ) { config, tuneState ->
            val screws = tuneState?.processes?.bedScrews?.screws ?: return@combine null

            // Screw names come from the configured label at the same index, else a 1-based
            // fallback, e.g. index 0 becomes "Screw Set 1".
            State.BedScrewsAdjust(
                screws = screws.mapIndexed { index, screw ->
                    State.BedScrewsAdjust.Screw(
                        name = config?.getOrNull(index)?.label ?: "Screw Set ${index + 1}",
                        description = screw.trim(),
                        active = tuneState.processes?.bedScrews?.active?.firstOrNull() == index,
                        accepted = tuneState.processes?.bedScrews?.accepted?.firstOrNull() == index
                    )
                }
            )
        }
        .onEach {
            // A null state means no bed screws process, so only an empty list from the printer
            // reaches this branch.
            if (it?.screws?.isEmpty() == true) {
                Napier.w(tag = TAG, message = "Detected screws and bed screws have been adjusted")
                // Passes back an unchanged copy of the log data.
                serialCommunicationLogsRepository.update(instanceId) { data -> data.copy() }
            }
        }
    // endregion

    // region ManualProbeAdjust
    private val manualProbe = printerEngineProvider
        .passiveCurrentMessageFlow("bed-level-support-manual", instanceId)
        .map { it.manualProbe }
        .distinctUntilChanged()
        .combine(printerConfigRepository.instanceInformationFlow(instanceId)) { probe, config ->
            probe ?: return@combine null

            // Commands the printer does not report fall back to the same defaults as the State
            // constructor.
            State.ManualProbe(
                forProbe = config?.capabilities?.adjustBedWithProbe == true,
                zPosition = probe.zPosition,
                zPositionLower = probe.zPositionLower,
                zPositionUpper = probe.zPositionUpper,
                acceptCommand = probe.acceptCommand ?: ACCEPT,
                abortCommand = probe.cancelCommand ?: ABORT,
                upCommand = probe.upCommand ?: "TESTZ Z=+",
                downCommand = probe.downCommand ?: "TESTZ Z=-",
                muggeseggeleUpCommand = probe.muggeseggeleUpCommand ?: "TESTZ Z=++",
                muggeseggeleDownCommand = probe.muggeseggeleDownCommand ?: "TESTZ Z=--",
            )
        }
    // endregion

    val state: Flow<State> = combine(
        *arrayOf(
            screwsTiltCalculate.onStart<State?> { emit(null) },
            bedScrews.onStart<State?> { emit(null) },
            manualProbe.onStart<State?> { emit(null) },
        )
    ) { states ->
        states.firstOrNull { it != null } ?: State.Idle
    }.retry {
        // Retry after a short pause
        delay(1.seconds)
        // Always returning true retries forever on any upstream error, once per second.
        true
    }.onStart {
        // Runs before the upstream flows are collected, each time collection starts or restarts
        // after a retry.
        serialCommunicationLogsRepository.update(instanceId) { it.copy() }
    }.onEach {
        Napier.d(tag = TAG, message = "Out: $it")
        // Every state waits one second before it is cached and emitted, so executeCommand can
        // still see the previous state for up to a second.
        delay(1.seconds)
        // Updated only while some caller collects state; without a collector this stays Idle and
        // every command is skipped.
        stateCache.value = it
    }.flowOn(Dispatchers.Default)

    suspend fun executeCommand(command: String): Any? {
        try {
            // Commands are sent only while a bed level process is showing.
            if (stateCache.value == State.Idle) {
                Napier.i(tag = TAG, message = "Skipping execution of \"$command\", state is idle")
                // A skip returns Unit, the same value as a failed execution.
                return Unit
            }

            return executeGcodeCommandUseCase.execute(
                ExecuteGcodeCommandUseCase.Param(
                    command = GcodeCommand.Single(command),
                    fromUser = false,
                    instanceId = instanceId,
                )
            )
        } catch (e: Exception) {
            // Errors are reported and logged, not rethrown, so callers get Unit instead of an
            // exception.
            reportException(e)
            Napier.e(tag = TAG, message = "Failed to execute command", throwable = e)
            return Unit
        }
    }
}
