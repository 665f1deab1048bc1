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
import kotlin.time.Clock

/**
 * The serial log of each saved printer, gathered from its messages whenever a connection is
 * open. The last [MaxLines] lines of each printer are kept.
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

    private class Log {
        var job: Job? = null
        val lines = ArrayDeque<SerialCommunication>()
        val newLines = MutableSharedFlow<SerialCommunication>(extraBufferCapacity = MaxLines)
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
            current.logs.forEach { line ->
                val communication = SerialCommunication(content = line, date = Clock.System.now())
                synchronized(log.lines) {
                    log.lines.addLast(communication)
                    while (log.lines.size > MaxLines) log.lines.removeFirst()
                }
                log.newLines.emit(communication)
            }
        }
    }

    /**
     * The lines of [instanceId] as they arrive, led by the kept ones when [includeOld].
     */
    fun passiveFlow(includeOld: Boolean = true, instanceId: String): Flow<SerialCommunication> {
        val log = log(instanceId)
        return log.newLines.onSubscription {
            if (includeOld) synchronized(log.lines) { log.lines.toList() }.forEach { emit(it) }
        }
    }
}
