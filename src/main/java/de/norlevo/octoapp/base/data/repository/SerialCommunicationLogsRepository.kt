package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.data.models.SerialCommunication
import de.norlevo.octoapp.base.ext.collectSaveWithRetry
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.utils.appScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The serial log of each saved printer, gathered from its messages whenever a connection is
 * open. The last [MaxLines] lines of each printer are kept; the whole log a printer sends again as
 * it connects (its history message) replaces them, starting with a reset point.
 */
class SerialCommunicationLogsRepository(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) {

    private companion object {
        const val MaxLines = 1_000
    }

    private val tag = "SerialCommunicationLogsRepository"
    private val logs = mutableMapOf<String, Log>()
    private val counter = AtomicInteger()

    private class Log {
        var job: Job? = null
        val lines = ArrayDeque<SerialCommunication>()
        val newLines = MutableSharedFlow<List<SerialCommunication>>(extraBufferCapacity = MaxLines)

        // The printer's time in its last message and when that came, to tell the printer's time of a line
        var serverTime = Instant.DISTANT_PAST
        var serverTimeReceived = Instant.DISTANT_PAST
    }

    init {
        appScope.launch {
            printerConfigurationRepository.allInstanceInformationFlow().collectSaveWithRetry { instances ->
                synchronized(logs) {
                    (logs.keys - instances.keys).forEach { logs.remove(it)?.job?.cancel() }
                }
                instances.keys.forEach { log(it) }
            }
        }
    }

    private fun log(instanceId: String) = synchronized(logs) {
        logs.getOrPut(instanceId) { Log().also { it.job = collect(instanceId, it) } }
    }

    private fun collect(instanceId: String, log: Log) = appScope.launch {
        printerEngineProvider.passiveCurrentMessageFlow(tag = tag, instanceId = instanceId).collectSaveWithRetry { current ->
            val now = Clock.System.now()
            val batch = synchronized(log.lines) {
                if (current.serverTime != log.serverTime) {
                    log.serverTime = current.serverTime
                    log.serverTimeReceived = now
                }
                if (current.logs.isEmpty()) return@collectSaveWithRetry
                if (current.isHistoryMessage) log.lines.clear()
                current.logs.mapIndexed { index, line ->
                    SerialCommunication(
                        id = counter.incrementAndGet(),
                        content = line,
                        date = now,
                        serverDate = log.serverTime + (now - log.serverTimeReceived),
                        resetPoint = current.isHistoryMessage && index == 0,
                    )
                }.also { lines ->
                    log.lines.addAll(lines)
                    while (log.lines.size > MaxLines) log.lines.removeFirst()
                }
            }
            log.newLines.emit(batch)
        }
    }

    /**
     * The lines of [instanceId] in batches as they arrive, led by the kept ones (a reset point
     * first, maybe none) when [includeOld].
     */
    fun passiveFlow(includeOld: Boolean = true, instanceId: String): Flow<List<SerialCommunication>> {
        val log = log(instanceId)
        return log.newLines.onSubscription {
            val old = synchronized(log.lines) { log.lines.toList() }
            if (includeOld) emit(old.take(1).map { it.copy(resetPoint = true) } + old.drop(1))
        }
    }

    /**
     * Changes each kept line of [instanceId] with [block].
     */
    fun update(instanceId: String, block: (SerialCommunication) -> SerialCommunication) {
        val log = log(instanceId)
        synchronized(log.lines) { log.lines.indices.forEach { log.lines[it] = block(log.lines[it]) } }
    }
}
