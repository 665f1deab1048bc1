/*
 * Supplies each printer's print-job history as a stream of FlowState values, picking the data
 * source from the printer's engine type. observeJobHistory keeps one shared StateFlow per instance
 * id in a cache map and builds a new one when the entry is missing, has failed, or skipCache is
 * set. createFlow picks the engine-specific upstream and shares it in appScope. OctoPrint and
 * Centauri read history from the last print record on each file in the Gcode tree. Moonraker and
 * Centauri2 query their job API once at start and again on every PrintHistoryUpdated event. Bambu
 * always yields an empty list.
 */
package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.models.JobHistoryItem
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.engine.bambu.BambuEngine
import de.norlevo.octoapp.engine.centauri.CentauriEngine
import de.norlevo.octoapp.engine.centauri2.Centauri2Engine
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.flatten
import de.norlevo.octoapp.engine.moonraker.MoonrakerEngine
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerJobList
import de.norlevo.octoapp.engine.octoprint.OctoPrintEngine
import io.github.aakira.napier.Napier
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.updateAndGet

class PrintHistoryRepository(
    private val printerEngineProvider: PrinterEngineProvider,
    private val fileListRepository: FileListRepository
) {

    /**
     * Keyed by instance id, so every collector of the same printer shares one upstream instead of
     * starting its own.
     */
    private val cache = MutableStateFlow(emptyMap<String, StateFlow<FlowState<List<JobHistoryItem>>>>())
    /**
     * Log tag used by every Napier call in this class.
     */
    private val tag = "FileHistoryRepository"

    fun observeJobHistory(instanceId: String, skipCache: Boolean): Flow<FlowState<List<JobHistoryItem>>> = flow {
        // Reuse the cached flow unless it is missing, failed or a refresh is requested
        val flow = cache.updateAndGet { cache ->
            if (cache[instanceId] == null || skipCache || cache[instanceId]?.value is FlowState.Error) {
                // updateAndGet may rerun this lambda if another caller changes the map at the same
                // time, so createFlow can run more than once. A discarded StateFlow is never
                // collected, so with WhileSubscribed its upstream never starts.
                cache + (instanceId to createFlow(instanceId))
            } else cache
        }[instanceId]
            ?: throw IllegalArgumentException("Just created, not found: $instanceId")
        // A StateFlow never completes, so the returned flow keeps emitting until its collector is
        // cancelled.
        emitAll(flow)
    }

    /**
     * The upstream starts on the first collector and stops when the last collector leaves; a new
     * collector starts it again. Later collectors get the latest value replayed, starting from Loading.
     */
    private suspend fun createFlow(instanceId: String): StateFlow<FlowState<List<JobHistoryItem>>> = when (val engine = printerEngineProvider.printer(instanceId)) {
        is CentauriEngine, is OctoPrintEngine -> createOctoPrintAndCentauriFlow(instanceId)
        is MoonrakerEngine -> createMoonrakerFlow(instanceId, engine)
        is Centauri2Engine -> createCentauri2Flow(instanceId, engine)
        is BambuEngine -> createBambuFlow()
        else -> error("Unsupported engine: $engine")
    }.stateIn(appScope, SharingStarted.WhileSubscribed(), FlowState.Loading())

    /**
     * Once shared through stateIn, collectors see Loading and then a single Ready holding an empty
     * list.
     */
    private fun createBambuFlow() = flowOf<FlowState.Ready<List<JobHistoryItem>>>(FlowState.Ready(emptyList()))

    /**
     * Error and Loading are rebuilt instead of passed through, because the element type changes
     * from the file tree to a history list.
     */
    private fun createOctoPrintAndCentauriFlow(instanceId: String): Flow<FlowState<List<JobHistoryItem>>> = fileListRepository.observeTree(instanceId, FileOrigin.Gcode).map { state ->
        when (state) {
            is FlowState.Error -> FlowState.Error(state.throwable)
            is FlowState.Loading -> FlowState.Loading()
            is FlowState.Ready -> {
                FlowState.Ready(
                    state.data.files.flatten().filterIsInstance<FileObject.File>().mapNotNull { file ->
                        val last = file.prints?.last ?: return@mapNotNull null
                        JobHistoryItem(
                            name = file.path,
                            path = null,
                            origin = file.origin,
                            time = last.date,
                            success = last.success,
                        )
                    }
                )
            }
        }
    }

    /**
     * Events are narrowed to history updates and turned into Unit triggers. onStart adds one
     * trigger for the first load. transformLatest cancels a fetch still in progress when a new
     * trigger arrives, so only the newest result is emitted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun createMoonrakerFlow(instanceId: String, engine: MoonrakerEngine): Flow<FlowState<List<JobHistoryItem>>> =
        printerEngineProvider.passiveEventFlow(instanceId).filter {
            (it as? Event.MessageReceived)?.message is Message.Event.PrintHistoryUpdated
        }.map { Unit }.onStart { emit(Unit) }.transformLatest {
            Napier.i(message = "Loading print history", tag = tag)
            emitAll(
                flow {
                    // Loading is emitted before every fetch, so collectors see Loading again on
                    // each refresh.
                    emit(FlowState.Loading<List<JobHistoryItem>>())
                    emit(
                        FlowState.Ready(
                            data = engine.jobApi.getJobHistory(
                                limit = 50,
                                ascending = false
                            ).jobs?.mapNotNull {
                                // Jobs without a filename or a start time are skipped. Only the
                                // Completed status counts as success.
                                JobHistoryItem(
                                    name = it.filename ?: return@mapNotNull null,
                                    path = it.metadata?.uuid,
                                    origin = FileOrigin.Gcode,
                                    time = it.startTime ?: return@mapNotNull null,
                                    success = it.status == MoonrakerJobList.Job.Status.Completed
                                )
                            } ?: emptyList()
                        )
                    )
                }
            )
        }.catch {
            // This catch sits after transformLatest, so it handles both fetch and event-stream
            // failures. After it emits Error the flow completes and later events trigger no
            // reload. The next observeJobHistory call sees the Error and builds a fresh flow.
            Napier.i(message = "Failed to load history", throwable = it, tag = tag)
            emit(FlowState.Error(it))
        }


    /**
     * Works like the Moonraker flow, with the same trigger handling and a limit of 50, but reads
     * the Centauri2 job API.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun createCentauri2Flow(instanceId: String, engine: Centauri2Engine): Flow<FlowState<List<JobHistoryItem>>> =
        printerEngineProvider.passiveEventFlow(instanceId).filter {
            (it as? Event.MessageReceived)?.message is Message.Event.PrintHistoryUpdated
        }.map { Unit }.onStart { emit(Unit) }.transformLatest {
            Napier.i(message = "Loading print history", tag = tag)
            emitAll(
                flow {
                    emit(FlowState.Loading<List<JobHistoryItem>>())
                    emit(
                        FlowState.Ready(
                            data = engine.jobApi.getJobHistory(50).historyTaskList.mapNotNull {
                                // Tasks without a name or a begin time are skipped. beginTime is
                                // read as epoch seconds.
                                JobHistoryItem(
                                    name = it.taskName ?: return@mapNotNull null,
                                    path = null,
                                    success = it.taskStatus == 1,
                                    origin = FileOrigin.Gcode,
                                    time = Instant.fromEpochSeconds(it.beginTime ?: return@mapNotNull null)
                                )
                            },
                        )
                    )
                }
            )
        }.catch {
            // As in the Moonraker flow, the stream ends after Error until observeJobHistory
            // replaces the cached entry.
            Napier.i(message = "Failed to load history", throwable = it, tag = tag)
            emit(FlowState.Error(it))
        }
}
