/*
 * Turns Octolapse plugin activity for one printer instance into a single replayed stream of UI
 * states, and lets the UI accept or decline a pending snapshot plan. A base preview, built from
 * the instance's printer profile and gcode preview settings, is combined with two sources. Plugin
 * messages become error, loading, idle or plan states, and fresh connection events trigger a query
 * of the plugin's current state. Both paths store the latest plan's job id in activeJobId, which
 * acceptSnapshotPlan and declineSnapshotPlan read and clear. The merged stream starts with Idle,
 * retries failures and is shared in the app scope, replaying the last state.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.GcodePreviewSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOctoDelay
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.asOctoPrint
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import de.norlevo.octoapp.engine.octoprint.dto.message.OctolapsePluginMessage
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octolapse.OctolapseSnapshotPlanPreview
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.sharedcommon.utils.parseHtml
import de.norlevo.octoapp.viewmodels.ext.printBed
import de.norlevo.octoapp.viewmodels.helper.octolapse.OctolapseGcodeRenderPlugin
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.shareIn

class OctolapseSupportViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    sealed class State {
        abstract val receivedAt: Long
        /**
         * Declared in the class body, so it takes no part in data class equality and is false
         * again on every copy.
         */
        var handled = false

        /**
         * Idle always has a receivedAt of 0, so all Idle emissions are equal.
         */
        data object Idle : State() {
            override val receivedAt = 0L
        }

        /**
         * receivedAt defaults to the construction time, so two states with the same content still
         * compare unequal unless the timestamp is cleared.
         */
        data class ShowMessage(
            val message: CharSequence,
            val title: String,
            override val receivedAt: Long = Clock.System.now().toEpochMilliseconds(),
        ) : State()

        data class Loading(
            val title: String,
            override val receivedAt: Long = Clock.System.now().toEpochMilliseconds(),
        ) : State()

        /**
         * Carries everything needed to draw a plan over the bed. printBedWidthMm, printBedHeightMm
         * and originInCenter come from the plan's volume when it has one, otherwise from the
         * printer profile.
         */
        data class SnapshotPlanPreview(
            val plan: OctolapseSnapshotPlanPreview,
            val renderer: OctolapseGcodeRenderPlugin,
            val printBed: GcodeNativeCanvas.Image,
            val printBedWidthMm: Float,
            val printBedHeightMm: Float,
            val originInCenter: Boolean,
            val layerCount: Int,
            val settings: GcodePreviewSettings,
            override val receivedAt: Long = Clock.System.now().toEpochMilliseconds(),
        ) : State()
    }

    private val tag = "OctolapseSupportViewModel"
    private val octoPrintProvider = SharedBaseInjector.get().printerEngineProvider
    private val octoPreferences = SharedBaseInjector.get().preferences
    private val octoPrintRepository = SharedBaseInjector.get().printerConfigRepository
    /**
     * Written by both the message path and the connection path. It is cleared only after a
     * successful accept or decline call.
     */
    private var activeJobId: String? = null

    /**
     * Before any plan arrives, this holds empty plan and renderer placeholders, and the bed falls
     * back to 200 by 200 mm when no profile volume is known. The receivedAt field is zeroed before
     * comparing, because each new object carries a fresh timestamp. Without that, every upstream
     * emission would pass through.
     */
    private val baseSnapshotPlan = octoPrintRepository.instanceInformationFlow(instanceId).combine(
        octoPreferences.updatedFlow.map { it.gcodePreviewSettings }
    ) { v, settings ->
        State.SnapshotPlanPreview(
            plan = OctolapseSnapshotPlanPreview(),
            renderer = OctolapseGcodeRenderPlugin(OctolapseSnapshotPlanPreview()),
            printBed = v.printBed,
            printBedWidthMm = v?.activeProfile?.volume?.width ?: 200f,
            printBedHeightMm = v?.activeProfile?.volume?.depth ?: 200f,
            originInCenter = v?.activeProfile?.volume?.origin == PrinterProfile.Origin.Center,
            layerCount = 0,
            settings = settings
        )
    }.distinctUntilChanged { old, new -> old.copy(receivedAt = 0) == new.copy(receivedAt = 0) }

    /**
     * Because this uses combine, a settings or profile change re-runs the block with the last
     * cached message. That re-emits its state against the new base and sets activeJobId again.
     */
    private val messages = baseSnapshotPlan.combine(
        octoPrintProvider.passiveCachedMessageFlow(
            tag = "octolapse-messages",
            clazz = OctolapsePluginMessage::class,
            instanceId = instanceId
        ).filterNotNull()
    ) { baseSnapshotPlan, message ->
        val error = message.errors?.firstOrNull()
        val snapshotPlanPreview = message.snapshotPlanPreview

        when {
            error != null -> {
                Napier.d("Received error: ${error.name}", tag = tag)
                // The title falls back to a fixed text when the error has no name. The description
                // is parsed as HTML, or replaced by the generic error string.
                State.ShowMessage(
                    title = "Octolapse: ${error.name ?: "Unknown error"}",
                    message = error.description?.parseHtml() ?: getString("error_general")
                )
            }

            snapshotPlanPreview != null -> {
                Napier.d("Received snapshot plan preview", tag = tag)
                // Remembered so that accept and decline address the job whose plan is being shown.
                activeJobId = snapshotPlanPreview.jobId
                baseSnapshotPlan.copyWithPreview(snapshotPlanPreview)
            }

            else -> {
                Napier.d("Received message: ${message.type?.toString() ?: "other"}", tag = tag)
                when (message.type) {
                    OctolapsePluginMessage.Type.GcodePreProcessingStart,
                    OctolapsePluginMessage.Type.GcodePreProcessingUpdate -> State.Loading(title = getString("octolapse___snapshot_plan___title_analyzing"))

                    OctolapsePluginMessage.Type.TimelapseStart,
                    OctolapsePluginMessage.Type.SnapshotPlanComplete -> State.Idle

                    // Messages without a type map to null and are dropped by the filterNotNull
                    // below.
                    null -> null
                }
            }
        }
    }.filterNotNull()

    /**
     * The buffer lets new pairs queue up while a state check is suspended in delay or in the
     * network call. When the buffer is full, the oldest pairs are dropped instead of suspending
     * upstream.
     */
    private val connection = baseSnapshotPlan.combine(
        octoPrintProvider.passiveConnectionEventFlow(
            tag = "octolapse-connection",
            instanceId = instanceId
        ),
    ) { baseSnapshotPlan, connection ->
        baseSnapshotPlan to connection
    }.buffer(onBufferOverflow = BufferOverflow.DROP_OLDEST).map<Pair<State.SnapshotPlanPreview, Event.Connected?>, State?> { (baseSnapshotPlan, connection) ->
        try {
            // Only fresh connection events trigger a state check, after a short delay
            val ageOfEvent = Clock.System.now() - (connection?.localTime ?: Instant.DISTANT_PAST)
            // Checks run in order: plugin integrations are disabled, then Octolapse is missing,
            // then event age. The first two yield null and no state.
            when {
                !octoPreferences.activePluginIntegrations -> {
                    Napier.d("Connected but skipping Octolapse state check, no active plugin integrations allowed", tag = tag)
                    null
                }

                // Reads the plugin list from the active instance snapshot. Anything but a
                // confirmed true skips the check.
                octoPrintRepository.getActiveInstanceSnapshot()?.hasPlugin("octolapse") != true -> {
                    Napier.d("Octolapse not installed", tag = tag)
                    null
                }

                else -> {
                    // For example, an event 1 s old waits 3 s and then queries the plugin. An
                    // event 10 s old, or a null connection whose age counts from the distant past,
                    // yields null. This also keeps a base re-emission paired with an old event
                    // from querying again.
                    if (ageOfEvent < 3.seconds) {
                        val delayTime = 3.seconds
                        Napier.d("Connected, checking current Octolapse state after $delayTime", tag = tag)
                        delay(delayTime)

                        val state = octoPrintProvider.printer(instanceId).asOctoPrint().octolapseApi.getSettingsAndState()
                        // A reported plan becomes the preview and updates activeJobId; with no
                        // plan the state is Idle.
                        state.snapshotPlanPreview?.let {
                            activeJobId = it.jobId
                            Napier.d("Snapshot plan active", tag = tag)
                            baseSnapshotPlan.copyWithPreview(it)
                        } ?: State.Idle.also { Napier.d("No snapshot plan active", tag = tag) }
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure of the check emits nothing, so the connection path stays alive.
            Napier.e("Octolapse  state check failed", e, tag)
            null
        }
    }.filterNotNull()

    /**
     * Up to three failures re-subscribe both sources after a 5 s pause each. A fourth failure is
     * logged and ends the stream. onStart sits after retry, so Idle is emitted once per upstream
     * start, not once per retry.
     */
    val state: SharedFlow<State> = merge(messages, connection).retry(
        retries = 3,
        predicate = {
            Napier.e("Octolapse flow failed", it, tag)
            delay(5.seconds)
            true
        }
    ).catch {
        Napier.e("Octolapse flow failed terminally", it, tag)
    }.onStart {
        emit(State.Idle)
    }.shareIn(
        scope = appScope,
        started = SharingStarted.whileSubscribedOctoDelay,
        replay = 1,
    )

    /**
     * A missing job id throws inside the try, so it is reported and returns false like any call
     * failure. The id is kept on failure, so the call can be repeated.
     */
    suspend fun acceptSnapshotPlan() = try {
        Napier.d("Accepting snapshot plan", tag = tag)
        val jobId = requireNotNull(activeJobId) { "No render job ID available" }
        octoPrintProvider.printer(instanceId).asOctoPrint().octolapseApi.acceptSnapshotPlan(jobId)
        activeJobId = null
        true
    } catch (e: Exception) {
        Napier.e("Failed to accept snapshot plan", e, tag = tag)
        reportException(e)
        false
    }

    suspend fun declineSnapshotPlan(): Boolean = try {
        Napier.d("Declining snapshot plan", tag = tag)
        // The return exits the whole function, so a missing job id gives false without a log or
        // report.
        val jobId = activeJobId ?: return false
        octoPrintProvider.printer(instanceId).asOctoPrint().octolapseApi.cancelPreprocessing(jobId)
        activeJobId = null
        true
    } catch (e: Exception) {
        Napier.e("Failed to cancel snapshot plan", e, tag = tag)
        reportException(e)
        false
    }

    /**
     * The plan's volume overrides the base bed values field by field. For example, a plan listing
     * 120 snapshot plans with no volume gives layerCount 120 and keeps the 200 mm profile
     * fallback. A fresh receivedAt makes each plan a distinct emission.
     */
    private fun State.SnapshotPlanPreview.copyWithPreview(
        snapshotPlan: OctolapseSnapshotPlanPreview
    ): State.SnapshotPlanPreview {
        val renderer = OctolapseGcodeRenderPlugin(snapshotPlan)
        val layerCount = snapshotPlan.snapshotPlans?.snapshotPlans?.size ?: 0
        val width = snapshotPlan.snapshotPlans?.volume?.width ?: printBedWidthMm
        val height = snapshotPlan.snapshotPlans?.volume?.depth ?: printBedHeightMm
        val origin = snapshotPlan.snapshotPlans?.volume?.origin?.let { it == OctolapseSnapshotPlanPreview.Origin.Center } ?: originInCenter
        return copy(
            plan = snapshotPlan,
            renderer = renderer,
            printBedWidthMm = width,
            printBedHeightMm = height,
            originInCenter = origin,
            layerCount = layerCount,
            receivedAt = Clock.System.now().toEpochMilliseconds(),
        )
    }
}
