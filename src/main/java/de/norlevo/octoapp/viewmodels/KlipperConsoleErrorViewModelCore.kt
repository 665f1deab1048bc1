/*
 * Streams console errors for one printer instance, but only while its firmware family is Klipper.
 * The state flow maps instance information to the firmware family and drops repeated values.
 * transformLatest then cancels any running error stream whenever the family changes. It switches
 * to the serial-log error stream for Klipper, and to an empty flow for other or missing
 * information.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.system.SystemInfo
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

@OptIn(ExperimentalCoroutinesApi::class)
class KlipperConsoleErrorViewModelCore(
    instanceId: String,
) : BaseViewModelCore(instanceId) {

    private val configRepository: PrinterConfigurationRepository = SharedBaseInjector.get().printerConfigRepository
    private val communicationRepository: SerialCommunicationLogsRepository = SharedBaseInjector.get().serialCommunicationLogsRepository

    val state: Flow<ConsoleError> = configRepository.instanceInformationFlow(instanceId).map {
        it?.systemInfo?.printerFirmwareFamily
    }.distinctUntilChanged().transformLatest {
        emitAll(if (it == SystemInfo.FirmwareFamily.Klipper) {
            createConsoleErrorFlow()
        } else {
            emptyFlow()
        })
    }

    // Only errors logged after subscribing are reported; Klipper prefixes them with "!!"
    private fun createConsoleErrorFlow() = Clock.System.now().let { start ->
        communicationRepository.passiveFlow(false, instanceId).flatMapConcat { it.asFlow() }.filter {
            it.content.startsWith("!!")
        }.filter {
            // The comparison is strict, so an entry stamped exactly at the start instant is
            // dropped.
            it.date > start
        }.map {
            // For example, content "!! Move out of range " becomes the text "Move out of range".
            ConsoleError(
                date = it.date,
                text = it.content.removePrefix("!!").trim()
            )
        }
    }

    data class ConsoleError(val text: String, val date: Instant)
}
