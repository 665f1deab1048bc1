/*
 * Builds the terminal screen's state stream for one printer instance and sends G-code typed by the
 * user. Serial log batches from the repository are cut at the last reset point and trimmed to
 * entries after the last clear. Lines matching any selected filter regex are dropped, and the rest
 * are appended to a capped in-memory cache and grouped by command before the stream is throttled.
 * That log stream is combined with printer flags, settings and shortcuts into State. clear()
 * shares state with the log pipeline: it empties the cache and moves clearedSince to the newest
 * server time seen, which also restarts the repository stream.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.GcodeHistoryItem
import de.norlevo.octoapp.base.data.models.SerialCommunication
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase
import de.norlevo.octoapp.engine.exceptions.GcodeExecutionFailedException
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import io.github.aakira.napier.Napier
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.runBlocking

@OptIn(
    ExperimentalCoroutinesApi::class
)
class TerminalViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val executeGcodeCommandUseCase = SharedBaseInjector.get().executeGcodeCommandUseCase()
    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
    private val preferences = SharedBaseInjector.get().preferences
    private val printerProvider = SharedBaseInjector.get().printerEngineProvider
    private val serialCommunicationLogsRepository = SharedBaseInjector.get().serialCommunicationLogsRepository
    private val getGcodeShortcuts = SharedBaseInjector.get().getGcodeShortcutsUseCase()
    /**
     * When the cache grows past this, it is cut to its newest half, so 2001 lines become 1000.
     */
    private val logsCountCap = 2000
    /**
     * Server time of the last clear(). Only entries with a later serverDate are kept.
     */
    private val clearedSince = MutableStateFlow(Instant.DISTANT_PAST)
    /**
     * Holds the shown lines across emissions of rawLogs and is replaced by an empty list on a
     * reset point or clear().
     */
    private val cache = MutableStateFlow<MutableList<TerminalLogLine>>(mutableListOf())
    private val commandStartRegex = Regex("^Send:\\s+(.*)$")
    /**
     * Anchored at both ends, so "Recv: ok" ends a command but "Recv: ok T:20" does not.
     */
    private val commandEndRegex = Regex("^Recv:\\s+ok$")
    /**
     * Newest serverDate among lines that passed filtering. clear() uses it as the new cut-off.
     */
    private var lastServerTime = Instant.DISTANT_PAST
    /**
     * Filter strings are compared before compiling, so the regexes are rebuilt only when the
     * selection changes.
     */
    private val selectedFilters = printerConfigRepository.instanceInformationFlow(instanceId).map { it?.appSettings?.selectedTerminalFilters ?: emptyList() }.distinctUntilChanged().map { filters -> filters.map { Regex(it.regex) } }
    /**
     * Pair of (user enabled the styled view, instance supports it).
     */
    private val styledTerminal = printerConfigRepository.instanceInformationFlow(instanceId).map { (it?.appSettings?.isStyledTerminal ?: false) to (it?.supportsStyledTerminal ?: false) }.distinctUntilChanged()
    private val terminalDuringPrint = preferences.updatedFlow.map { it.allowTerminalDuringPrint }.distinctUntilChanged()

    /**
     * Any change of filters or clear point cancels the current repository stream and subscribes
     * anew.
     */
    private val rawLogs = combine(selectedFilters, clearedSince) { filters, since -> filters to since }
        .flatMapLatest { serialCommunicationLogsRepository.passiveFlow(instanceId = instanceId) }
        .buffer()

    /**
     * Filters exclude: a line matching any selected regex yields null and is dropped by
     * mapNotNull.
     */
    private fun filter(communication: SerialCommunication, filters: List<Regex>) = if (filters.any { it.containsMatchIn(communication.content) }) {
        null
    } else {
        // Only lines that survive filtering advance the clear cut-off.
        lastServerTime = if (communication.serverDate > lastServerTime) communication.serverDate else lastServerTime

        // For example, "Send: G28" gives text "Send: G28", textStyled "G28" and isStart, while "!!
        // Error" gives text "Error" and isError.
        TerminalLogLine(
            id = communication.id,
            date = communication.date,
            text = communication.content.removePrefix("//").removePrefix("!!").trim(),
            textStyled = communication.content.removePrefix("Send:").removePrefix("Recv:").removePrefix("//").removePrefix("!!").trim(),
            isStart = commandStartRegex.matches(communication.content),
            isEnd = commandEndRegex.matches(communication.content),
            isMiddle = false,
            isError = communication.content.startsWith("!! "),
            isDebug = communication.content.startsWith("// ")
        )
    }

    /**
     * Emits at most once per logsSamplePeriod: what comes sooner waits, and only the latest
     * snapshot of a burst is emitted at the end of the period.
     */
    private val logs = combine(rawLogs, selectedFilters, clearedSince) { list, filters, clearedSince ->
        // First we clear all items up to the last reset point
        val firstIndex = list.indexOfLast { it.resetPoint }.takeIf { it >= 0 }
        // With a reset point at index 3, the cache is emptied and the three earlier items are
        // removed, so only the reset point and later items remain.
        val filterableItems = firstIndex?.let {
            // A reset point empties our cache
            cache.update { mutableListOf() }
            list.toMutableList().apply {
                // Then remove all items before the reset point
                removeAll(list.take(it).toSet())
            }
        } ?: list

        // Drop messages from before the last clear() call
        val droppedItems = filterableItems.filter { it.serverDate > clearedSince }

        // Now actually filter the items
        val filtered = droppedItems.mapNotNull { filter(it, filters) }

        // Add new filtered to cache
        val cache = cache.updateAndGet {
            // The current list is grown in place first, and only then is a cut copy chosen if it
            // exceeds the cap.
            it.addAll(filtered)

            // Cap cache
            if (it.size > logsCountCap) {
                it.takeLast(logsCountCap / 2).toMutableList()
            } else {
                it
            }
        }

        // Emit a snapshot of the cache
        cache.toList()
    }
        .map { lines ->
            // Lines between a sent command and its "ok" are marked as middle lines
            var inCommand = false
            // A start line sets the flag and an end line clears it. For "Send: G28", "Recv: echo
            // busy", "Recv: ok", only the middle line is copied with isMiddle.
            lines.map { line ->
                when {
                    line.isStart -> line.also { inCommand = true }
                    line.isEnd -> line.also { inCommand = false }
                    inCommand -> line.copy(isMiddle = true)
                    else -> line
                }
            }
        }
        .conflate()
        .transform {
            // Emit at most once per sample period
            emit(it)
            // logsSamplePeriod and tag are declared below but read only inside lambdas that run at
            // collection time, after construction has set them.
            delay(logsSamplePeriod)
        }
        .catch { Napier.e(message = "Error in log stream", throwable = it, tag = tag) }
        .flowOn(Dispatchers.Default)
        .buffer()

    /**
     * Input is enabled while idle, or during a print when the preference allows it. Logs and
     * shortcuts stay empty here and are filled in by state.
     */
    private val baseState = combine(
        printerProvider.passiveCurrentMessageFlow(
            tag = "terminal",
            instanceId = instanceId,
        ),
        terminalDuringPrint,
        styledTerminal,
        selectedFilters,
    ) { current, duringPrint, styled, filters ->
        State(
            logs = emptyList(),
            inputEnabled = duringPrint || !current.state.flags.isPrinting(),
            shortcuts = emptyList(),
            useStyledList = styled.first,
            filterCount = filters.size,
            supportsStyledList = styled.second,
        )
    }

    /**
     * combine produces no State until the base state, logs and shortcuts have each emitted once.
     */
    private val state = combine(
        baseState,
        logs,
        flow { emitAll(getGcodeShortcuts.execute(GetGcodeShortcutsUseCase.Params(instanceId))) },
    ) { base, logs, shortcuts ->
        base.copy(logs = logs, shortcuts = shortcuts)
    }.flowOn(Dispatchers.Default)

    private val tag: String = "TerminalViewModelCore"
    private val logsSamplePeriod: Duration = 0.66.toDuration(DurationUnit.SECONDS)

    fun getState(): Flow<State> = state

    /**
     * Emptying the cache and moving clearedSince also restarts rawLogs, and later batches drop
     * every entry at or before lastServerTime.
     */
    fun clear() {
        cache.update { mutableListOf() }
        clearedSince.update { lastServerTime }
    }

    /**
     * runBlocking blocks the calling thread until the shortcuts flow emits its first value.
     */
    fun getShortcuts() = runBlocking { getGcodeShortcuts.execute(GetGcodeShortcutsUseCase.Params(instanceId)).first() }

    /**
     * The changed setting comes back through instanceInformationFlow into styledTerminal and so
     * into State.
     */
    suspend fun toggleStyledLogs() {
        printerConfigRepository.updateAppSettings(instanceId) { it.copy(isStyledTerminal = !it.isStyledTerminal) }
    }

    suspend fun executeGcode(gcode: String) {
        try {
            // Input "G28\n\n  M105 " becomes the batch ["G28", "M105"]. Each line is trimmed and
            // blank lines are left out.
            executeGcodeCommandUseCase.execute(
                ExecuteGcodeCommandUseCase.Param(
                    command = GcodeCommand.Batch(gcode.split("\n").map { it.trim() }.filter { it.isNotBlank() }),
                    fromUser = true,
                    instanceId = instanceId,
                )
            )

            // After a successful send, the caller resumes only one second later.
            delay(1.seconds)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being logged as
            // a failure.
            throw e
        } catch (e: Exception) {
            // Execution failures are only logged. Any other exception is also reported, and
            // neither is rethrown to the caller.
            if (e !is GcodeExecutionFailedException) {
                reportException(e)
            }
            Napier.e(tag = tag, message = "Failure while executing Gcode", throwable = e)
        }
    }

    data class State(
        val logs: List<TerminalLogLine>,
        val inputEnabled: Boolean,
        val shortcuts: List<GcodeHistoryItem>,
        val useStyledList: Boolean,
        val filterCount: Int,
        val supportsStyledList: Boolean,
    )

    /**
     * Styling flags for one displayed line: isStart, isEnd and isError or isDebug come from the
     * raw content, and isMiddle is set later by command grouping.
     */
    data class TerminalLogLine(
        val id: Int,
        val date: Instant,
        val text: String,
        val textStyled: String,
        val isStart: Boolean,
        val isEnd: Boolean,
        val isMiddle: Boolean,
        val isError: Boolean,
        val isDebug: Boolean,
    )
}
