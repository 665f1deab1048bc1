/*
 * Relays the repository's instance-information flow for one id into the calling collector.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Suspends until that repository flow completes.
 */
internal suspend fun FlowCollector<PrinterConfigurationV3?>.emitInstanceInformation(core: ConnectPrinterUseCaseGenericCore, id: String) =
    emitAll(core.printerConfigurationRepository.instanceInformationFlow(id))
