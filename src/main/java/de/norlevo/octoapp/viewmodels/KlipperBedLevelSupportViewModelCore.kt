/*
 * Builds one bed-levelling State for a Klipper printer from the instance's passive message stream
 * and its configuration. Each process has its own flow. That flow pairs the parsed process status
 * with the screws from the config, and yields null while the process is not running.
 * BedLevelStateFlow merges the three flows. The merged flow is retried on any error, and each
 * value is written to stateCache. executeCommand reads stateCache, so commands only go out while
 * `state` is being collected and the cached value is not Idle.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.sharedcommon.ext.format
import io.github.aakira.napier.Napier
import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry

/**
 * Merges three Klipper bed levelling processes into one State. When more than one is active,
 * screws tilt results win over bed screws, and bed screws win over manual probe (in
 * BedLevelStateFlow the last flow wins).
 */
class KlipperBedLevelSupportViewModelCore(
    instanceId: String,
) : BaseViewModelCore(instanceId) {

    /**
     * Klipper command words, used as the default command strings of the State classes below.
     */
    companion object {
        private const val TAG = "KlipperBedLevelSupportViewModelCore"
        private const val ACCEPT = "ACCEPT"
        private const val ABORT = "ABORT"
        private const val SCREWS_TILT_CALCULATE = "SCREWS_TILT_CALCULATE"
        private const val ADJUSTED = "ADJUSTED"
    }

    /**
     * The repositories and provider are taken from SharedBaseInjector once, when the core is
     * constructed.
     */
    private val serialCommunicationLogsRepository = SharedBaseInjector.get().serialCommunicationLogsRepository
    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
    private val printerEngineProvider = SharedBaseInjector.get().printerEngineProvider
    private val executeGcodeCommandUseCase = SharedBaseInjector.get().executeGcodeCommandUseCase()
    /**
     * The only write to this cache is in the onEach of `state`. Until `state` has been collected,
     * the cache stays Idle and executeCommand skips every command.
     */
    private var stateCache = MutableStateFlow<State>(State.Idle)

    // region States
    sealed class State {
        // Text naming the running process. Idle gives an empty string.
        abstract val title: String

        data object Idle : State() {
            override val title = ""
        }

        // Screws keep the order of the configured bed screws. The commands default to the Klipper
        // words that accept the current screw, abort the process, or mark the screw as adjusted.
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

        // `date` is the time this result arrived, not the time Klipper computed it. `retryCommand`
        // runs the calculation again.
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

        // The lower and upper Z bounds are nullable and passed through unchanged from the probe
        // status. The step commands default to TESTZ with the signs Klipper uses.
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
             * The title depends on whether the printer's Z endstop is its probe, not on the probe
             * message itself.
             */
            override val title = if (forProbe) "Probe Calibrate" else "Z-Endstop Calibrate"

            /**
             * A fixed TESTZ step, offered in the default list of five upward and five downward
             * distances.
             */
            data class AdvancedCommand(
                val label: String,
                val command: String,
            ) {
                /**
                 * The label is "+" or "-" followed by the absolute distance, with at most three
                 * decimals. The command embeds the signed float as Kotlin prints it, so -0.05f
                 * gives the command "TESTZ Z=-0.05".
                 */
                constructor(distance: Float) : this(
                    label = (if (distance > 0) "+" else "-") + abs(distance).format(maxDecimals = 3),
                    command = "TESTZ Z=$distance"
                )
            }
        }
    }
    // endregion

    private val messages = printerEngineProvider.passiveCurrentMessageFlow("bed-level-support", instanceId)
    /**
     * Shared by all three process flows. It is the source of both the configured screw positions
     * and the probe setting.
     */
    private val config = printerConfigRepository.instanceInformationFlow(instanceId)

    // region ScrewsTiltCalculate
    /**
     * Only results that come after the state is first collected are shown: the result the printer
     * holds then is an old one. Each result is dated when it arrives.
     */
    private val screwsTiltCalculate: Flow<State.ScrewsTiltCalculateResult?> = ScrewsFlow(config) { it.screwsTiltAdjust?.screws }
        .distinctUntilChanged()
        .combine(
            ScrewsTiltAdjustWithTimeFlow(ScrewsTiltAdjustFlow(messages).distinctUntilChanged()).drop(1)
        ) { screws, (result, date) ->
            result ?: return@combine null
            // Screw names come from the configured screw at the result's index, else a 1-based
            // fallback, e.g. index 0 becomes "Screw Set 1".
            State.ScrewsTiltCalculateResult(
                date = date,
                screws = result.results.map { screwResult ->
                    val screw = screws?.getOrNull(screwResult.screwIndex)
                    // The X/Y part of the description appears only when a configured screw exists
                    // at that index. Z is always shown, with up to three decimals.
                    State.ScrewsTiltCalculateResult.Screw(
                        name = screw?.name ?: "Screw Set ${screwResult.screwIndex + 1}",
                        description = listOfNotNull(screw?.let { "X:${it.x.format()} Y:${it.y.format()}" }, "Z:${screwResult.z.format(maxDecimals = 3)}").joinToString(" "),
                        adjustment = screwResult.adjustment,
                        adjustmentClockwise = screwResult.adjustmentClockwise,
                    )
                }
            )
        }
    // endregion

    // region BedScrewsAdjust
    private val bedScrews: Flow<State.BedScrewsAdjust?> = ScrewsFlow(config) { it.bedScrews?.screws }
        .distinctUntilChanged()
        .combine(BedScrewsAdjustFlow(messages).distinctUntilChanged()) { screws, process ->
            process?.takeIf { it.isActive } ?: return@combine null
            // When count is 0, the mapped list is empty, so the modulo below is never evaluated
            // with a zero divisor.
            val count = screws.orEmpty().size

            // The accepted screws are the ones accepted in a row right before the active one.
            State.BedScrewsAdjust(
                screws = screws.orEmpty().mapIndexed { index, screw ->
                    State.BedScrewsAdjust.Screw(
                        name = screw.name,
                        description = "X:${screw.x.format()} Y:${screw.y.format()}",
                        active = process.currentScrew == index,
                        accepted = (process.currentScrew - index + count) % count in 1..process.acceptedScrews,
                    )
                }
            )
        }
        .onEach {
            // Without configured screws the process still shows, with an empty list.
            if (it?.screws?.isEmpty() == true) {
                // Reached only while a bed screws process is active and the config lists no
                // screws.
                Napier.w(tag = TAG, message = "Detected screws and bed screws have been adjusted")
                // Hands the repository an unchanged copy of the instance's current serial log
                // data.
                serialCommunicationLogsRepository.update(instanceId) { data -> data.copy() }
            }
        }
    // endregion

    // region ManualProbeAdjust
    private val manualProbe: Flow<State.ManualProbe?> = ManualProbeFlow(messages)
        .distinctUntilChanged()
        .combine(config) { probe, config ->
            probe?.takeIf { it.isActive } ?: return@combine null

            // forProbe is true only when the klipperBedLeveling plugin's probe setting is true.
            // Any missing link in the config chain gives false.
            State.ManualProbe(
                forProbe = config?.settings?.plugins?.klipperBedLeveling?.probe == true,
                zPosition = probe.zPosition,
                zPositionLower = probe.zPositionLower,
                zPositionUpper = probe.zPositionUpper,
            )
        }
    // endregion

    val state: Flow<State> = BedLevelStateFlow(
        manualProbe.onStart { emitEmpty() },
        bedScrews.onStart { emitEmpty() },
        screwsTiltCalculate.onStart { emitEmpty() },
    ).retry {
        // Retry after a short pause
        delay(1.seconds)
        // Every exception is retried, with no limit, after the one-second pause.
        true
    }.onStart {
        // This sits after `retry`, so it runs once for each new collector, not again on each
        // retry.
        serialCommunicationLogsRepository.update(instanceId) { it.copy() }
    }.onEach {
        Napier.d(tag = TAG, message = "Out: $it")
        // Each value is held for a second before it is cached and passed on. Because onEach runs
        // in order, later values wait behind it.
        delay(1.seconds)
        // The cache and the collector get the value together, after the delay.
        stateCache.value = it
    }.flowOn(Dispatchers.Default)

    /**
     * Returns the use case's result, or Unit when the command is skipped or fails. Any Exception,
     * including coroutine cancellation, is reported, logged and turned into Unit.
     */
    suspend fun executeCommand(command: String): Any? {
        try {
            // Compares against the cached state, so during the one-second delay in `state` a
            // command may still be checked against the previous value.
            if (stateCache.value == State.Idle) {
                Napier.i(tag = TAG, message = "Skipping execution of \"$command\", state is idle")
                return Unit
            }

            // The command string is sent as a single G-code line, marked as not coming from the
            // user.
            return executeGcodeCommandUseCase.execute(
                ExecuteGcodeCommandUseCase.Param(
                    command = GcodeCommand.Single(command),
                    fromUser = false,
                    instanceId = instanceId,
                )
            )
        } catch (e: Exception) {
            reportException(e)
            Napier.e(tag = TAG, message = "Failed to execute command", throwable = e)
            return Unit
        }
    }
}
