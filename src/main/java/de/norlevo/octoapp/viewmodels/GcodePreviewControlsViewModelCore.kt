/*
 * Everything starts from the passive message flow. The printing flag gates the rest. The folded
 * active file, the large-download deadline and the retry counter restart the load. A loaded file
 * is then combined with the preview settings, the printer configuration, the latest message and
 * the trigger. The public methods only write state flows: retry bumps a counter so the same file
 * loads again, allowLargeDownloads opens a ten-minute window, and setManualProgress and
 * syncWithLive switch the trigger. Because flatMapLatest is used at each stage, any change cancels
 * the work below it.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.source.GcodeFileDataSource.LoadState
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.gcode.Gcode
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.base.models.GcodeRenderContext
import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.base.data.models.LayerDisplayCalculator
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.engine.models.job.ProgressInformation.FilePos
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.viewmodels.ext.printBed
import de.norlevo.octoapp.viewmodels.helper.LowOverheadMediator
import kotlin.math.hypot
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.update

/**
 * The G-code preview of the file being printed: while a print runs its file is loaded (downloaded
 * once, then from the cache) and the layer and print head position of the print, or of a layer
 * the user picked, go to the renderer through the ready state's render context.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class GcodePreviewControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    data class ActiveFileState(
        val file: FileReference.File?,
        val message: String?,
        val learnMoreLink: String? = null,
    )

    /**
     * Where the preview stands: at the print's position, or at a layer and its progress picked by
     * the user.
     */
    data class Trigger(val manualLayerIndex: Int? = null, val manualLayerProgress: Float = 1f)

    class FeatureDisabledException : SuppressedIllegalStateException("The G-code preview is disabled")

    class PrintingInaccessibleFileException(
        override val userMessage: String,
        val learnMoreLink: String?,
    ) : SuppressedIllegalStateException(userMessage), UserMessageException

    sealed class State {
        data object Hidden : State()

        data class Loading(val progress: Float) : State()

        data class Error(val exception: Throwable) : State()

        data class LargeFileDownloadRequired(val downloadSize: Long) : State()

        data class DataReady(
            val printBed: GcodeNativeCanvas.Image,
            val printerProfile: PrinterProfile,
            val settings: GcodePreviewSettings,
            val isTrackingLive: Boolean,
            val exceedsPrintArea: Boolean,
            val unsupportedGcode: Boolean,
            val renderContext: LowOverheadMediator<GcodeRenderContext>,
            val layerDisplay: LayerDisplayCalculator,
        ) : State()
    }

    internal val gcodeFileRepository = SharedBaseInjector.get().gcodeFileRepository
    private val preferences = SharedBaseInjector.get().preferences
    private val configRepository = SharedBaseInjector.get().printerConfigRepository
    private val messages = SharedBaseInjector.get().printerEngineProvider.passiveCurrentMessageFlow(tag = "gcode-preview", instanceId = instanceId)
    private val trigger = MutableStateFlow(Trigger())
    private val retries = MutableStateFlow(0)
    /**
     * Starts at DISTANT_PAST, so the deadline has already passed until allowLargeDownloads sets a
     * new one.
     */
    private val largeDownloadsAllowedUntil = MutableStateFlow(Instant.DISTANT_PAST)

    // The file of the print; a message without one keeps the last, and none is kept between prints
    private val activeFile = messages.runningFold(ActiveFileState(null, null)) { previous, current ->
        activeFileOrEmpty(
            state = activeFileWithFile(ActiveFileState(previous.file, current.job?.message, current.job?.learnMoreLink), current.job?.file),
            exposeView = current.state.flags.isPrinting(),
        )
    }.distinctUntilChanged()

    /**
     * The retry count is dropped from the pair; it only forces a fresh emission. A new file, a new
     * deadline or a retry cancels the load in progress and starts another.
     */
    private val loadStates = combine(activeFile, largeDownloadsAllowedUntil, retries) { active, until, _ -> active to until }.flatMapLatest { (active, until) ->
        flow { emitGcodeLoad(active, enabled = true, core = this@GcodePreviewControlsViewModelCore, instanceId = instanceId, largeDownloadsAllowedUntil = until) }
            .map { active to it }
    }

    /**
     * While not printing, the state is Hidden and no load runs. distinctUntilChanged keeps each
     * message from restarting the load while the print goes on.
     */
    val state: Flow<State> = messages.map { it.state.flags.isPrinting() }.distinctUntilChanged().flatMapLatest { printing ->
        if (!printing) return@flatMapLatest flowOf(State.Hidden)
        loadStates.flatMapLatest { (active, load) ->
            when (load) {
                is LoadState.Loading -> flowOf(State.Loading(load.progress))
                is LoadState.Failed -> flowOf(State.Error(load.exception))
                is LoadState.FailedLargeFileDownloadRequired -> flowOf(State.LargeFileDownloadRequired(load.downloadSize))
                is LoadState.Loaded -> dataReady(active, load.gcode)
            }
        }
    }

    private fun dataReady(active: ActiveFileState, gcode: Gcode) = combine(
        preferences.updatedFlow.map { it.gcodePreviewSettings }.distinctUntilChanged(),
        configRepository.instanceInformationFlow(instanceId).map { Triple(it?.activeProfile, it?.type ?: BackendType.OctoPrint, it.printBed) }.distinctUntilChanged(),
    ) { settings, (profile, type, printBed) ->
        val ready = buildDataReadyState(settings, type, active, printBed, (profile ?: BedMeshControlsViewModelCore.State.Hidden.printerProfile) to type)
        // Without a profile the bed's size is not known
        val box = profile?.volume?.boundingBox
        // Example: a box from xMin 0 to xMax 220 with a gcode maxX of 225 gives true; one side
        // beyond the box is enough.
        ready.copy(
            exceedsPrintArea = box != null && (gcode.minX < box.xMin || gcode.maxX > box.xMax || gcode.minY < box.yMin || gcode.maxY > box.yMax),
            unsupportedGcode = gcode.hasUnsupportedMoves,
        )
    }.flatMapLatest { ready ->
        combine(messages, trigger, ::currentMessageWithTrigger).map { (current, trigger) ->
            val layerIndex = trigger.manualLayerIndex
            // The render context goes to the mediator as a side effect, so publishing does not
            // create a new DataReady. Manual example: a layer of 200 moves at progress 0.5 shows
            // 100 moves done. A layer index outside the file shows 0 moves.
            ready.renderContext.publishData(
                if (layerIndex == null) liveRenderContext(gcode, current.progress?.filepos)
                else GcodeRenderContext.of(gcode, layerIndex, ((gcode.layers.getOrNull(layerIndex)?.moves?.size ?: 0) * trigger.manualLayerProgress).toInt())
            )
            // Live tracking needs no manual layer and a file position from the printer.
            // distinctUntilChanged emits only when this flag or the ready state changes, while the
            // render context keeps updating.
            ready.copy(isTrackingLive = layerIndex == null && current.progress?.filepos != null)
        }.distinctUntilChanged()
    }

    /**
     * By line or by the bytes read, the layer holding that position with the moves up to it done;
     * by layer (counted from 1 by the printers), the moves up to the one ending nearest to the
     * print head.
     */
    private fun liveRenderContext(gcode: Gcode, position: FilePos?) = when (position) {
        is FilePos.Lines -> renderContextUpTo(gcode) { it.lineNumber <= position.line }
        is FilePos.Bytes -> renderContextUpTo(gcode) { it.byteOffset < position.offset }

        is FilePos.Layers -> {
            val head = position.toolhead?.let { it.x to it.y }
            // A layer outside the file yields no moves rather than an error.
            val moves = gcode.layers.getOrNull(position.currentLayer - 1)?.moves.orEmpty()
            // The move ending nearest the head counts as done. For example, if the nearest is
            // index 4, then 5 moves are done. With no head position or no moves, 0 moves are done.
            val done = head?.let { (x, y) -> moves.indices.minByOrNull { hypot(moves[it].toX - x, moves[it].toY - y) }?.plus(1) } ?: 0
            GcodeRenderContext.of(gcode, position.currentLayer - 1, done, head)
        }

        // No position reported yet: the first layer with nothing done.
        null -> GcodeRenderContext.of(gcode, 0, 0)
    }

    private fun renderContextUpTo(gcode: Gcode, done: (Gcode.Move) -> Boolean): GcodeRenderContext {
        val layerIndex = gcode.layers.indexOfLast { layer -> layer.moves.firstOrNull()?.let(done) == true }
        return GcodeRenderContext.of(gcode, layerIndex, gcode.layers.getOrNull(layerIndex)?.moves?.count(done) ?: 0)
    }

    /**
     * The manual position holds until syncWithLive. layerProgress is the share of the layer's
     * moves shown, and 1 means the whole layer.
     */
    fun setManualProgress(layerIndex: Int, layerProgress: Float) {
        trigger.value = Trigger(layerIndex, layerProgress)
    }

    fun syncWithLive() {
        trigger.value = Trigger()
    }

    /**
     * Only the change matters; the counter's value is never read downstream.
     */
    fun retry() = retries.update { it + 1 }

    fun allowLargeDownloads() {
        // The new deadline restarts the load, and large downloads are allowed for ten minutes from
        // now.
        largeDownloadsAllowedUntil.value = Clock.System.now() + LargeDownloadsAllowedFor
    }

    private companion object {
        val LargeDownloadsAllowedFor = 10.minutes
    }
}
