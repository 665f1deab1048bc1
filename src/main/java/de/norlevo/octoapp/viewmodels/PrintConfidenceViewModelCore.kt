/*
 * Streams a print-confidence estimate for one printer instance by choosing a service from its
 * stored configuration and polling that service only while the printer reports printing. The
 * configuration becomes a Service or null and is combined with the printing flag. That pair is
 * switched to the matching provider's flow, and values lacking a confidence are held back for a
 * while before they pass through. Failures restart the chain up to three times; after that the
 * error is logged and the flow completes. Results are wrapped in State and shared in the app scope
 * with a replay of one, so late subscribers get the latest value.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOctoDelay
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.sharedcommon.exceptions.obico.ObicoTunnelNotFoundException
import de.norlevo.octoapp.sharedcommon.url.isObicoUrl
import de.norlevo.octoapp.sharedexternalapis.printconfidence.PrintConfidence
import de.norlevo.octoapp.sharedexternalapis.printconfidence.obico.ObicoPrintConfidenceProvider
import de.norlevo.octoapp.sharedexternalapis.printconfidence.octoeverywhere.OctoEverywherePrintConfidenceProvider
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn

class PrintConfidenceViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val tag = "PrintConfidenceViewModelCore"
    private val octoPrintRepository = SharedBaseInjector.get().printerConfigRepository
    private val octoPrintProvider = SharedBaseInjector.get().printerEngineProvider
    private val octoEverywherePrintConfidenceProvider = OctoEverywherePrintConfidenceProvider()
    private val obicoPrintConfidenceProvider = ObicoPrintConfidenceProvider()

    /**
     * Because Service subclasses are data classes, distinctUntilChanged drops configuration
     * updates that select the same service, so polling is not restarted for them. retry(3)
     * resubscribes to the whole chain, including the configuration flow.
     */
    val state: Flow<State> = octoPrintRepository.instanceInformationFlow(instanceId)
        .filterNotNull()
        .map { determinePrintConfidenceService(it) }
        .distinctUntilChanged()
        .emitEvents()
        .retry(3)
        .catch { Napier.e(tag = tag, message = "Stopping print quality", throwable = it) }
        .onStart { Napier.i(tag = tag, message = "Observing print confidence for $instanceId") }
        .onCompletion { Napier.i(tag = tag, message = "Stopping print confidence for $instanceId") }
        .map { State(confidence = it) }
        .shareIn(appScope, SharingStarted.whileSubscribedOctoDelay, 1)

    /**
     * Checks run in priority order: an OctoEverywhere token wins over any Obico URL, then the
     * primary URL, then the alternative URL, then an alternative URL tagged with the "obico"
     * plugin. Example: no token, a non-Obico webUrl and an Obico alternative URL select Obico with
     * the alternative URL. Returns null when nothing matches.
     */
    private fun determinePrintConfidenceService(instance: PrinterConfigurationV3) = when {
        instance.octoEverywhereConnection?.apiToken != null -> Service.OctoEverywhere(instance.octoEverywhereConnection.apiToken).also {
            Napier.i(tag = tag, message = "Using OctoEverywhere")
        }

        instance.webUrl.isObicoUrl() -> Service.Obico(
            baseUrl = instance.webUrl.toString(),
            apiKey = instance.apiKey,
        ).also {
            Napier.i(tag = tag, message = "Using primary Obico connection")
        }

        instance.alternativeWebUrl?.isObicoUrl() == true -> Service.Obico(
            baseUrl = instance.alternativeWebUrl.toString(),
            apiKey = instance.apiKey
        ).also {
            Napier.i(tag = tag, message = "Using alternative Obico connection")
        }

        instance.alternativeWebUrl != null && instance.alternativeWebUrlPlugin == "obico" -> Service.Obico(
            baseUrl = instance.alternativeWebUrl.toString(),
            apiKey = instance.apiKey
        ).also {
            Napier.i(tag = tag, message = "Using alternative Obico connection with custom instance")
        }

        else -> null
    }

    /**
     * Only changes of the printing flag are emitted, so emitEvents switches providers only on a
     * real start or stop.
     */
    private fun isPrinting() = octoPrintProvider.passiveCurrentMessageFlow(
        tag = "print-confidence",
        instanceId = instanceId
    ).map { it.state.flags.isPrinting() }.distinctUntilChanged()

    /**
     * skippedValues is local to each emitEvents call and is shared by the flatMapLatest branches
     * and the fold below. flatMapLatest cancels the previous provider flow whenever the service or
     * the printing flag changes.
     */
    private fun Flow<Service?>.emitEvents(): Flow<PrintConfidence?> {
        var skippedValues = 0
        return combine(isPrinting()) { service, printing ->
            service to printing
        }.flatMapLatest { (service, printing) ->
            when {
                // No polling while idle. The state falls back to null confidence when printing
                // stops: the hold-over of missing values below is spent.
                !printing -> flowOf(null).also { skippedValues = 5 }
                service is Service.OctoEverywhere -> {
                    Napier.i(tag = tag, message = "Print confidence from OctoEverywhere's Gadget")
                    octoEverywherePrintConfidenceProvider.forAppKey(service.appKey).checkPrintQuality()
                }

                service is Service.Obico -> {
                    Napier.i(tag = tag, message = "Print confidence from Obico")
                    // requireNotNull throws when the instance is no longer stored, and that error
                    // reaches retry. The configuration passed in keeps only its Obico URL.
                    val printer = octoPrintProvider.createAdHocPrinter(
                        requireNotNull(octoPrintRepository[instanceId]?.onlyObico()) { "Unable to find $instanceId" },
                        loggingTag = "HTTP/PrintConfidenceControlsViewModel",
                    )
                    // errorCheck answers false only for ObicoTunnelNotFoundException and true for
                    // every other error.
                    obicoPrintConfidenceProvider.create(
                        provider = {
                            printer.obicoApi.getPrintPrediction().normalized
                        },
                        errorCheck = {
                            it !is ObicoTunnelNotFoundException
                        }
                    ).checkPrintQuality()
                }

                else -> {
                    Napier.i(tag = tag, message = "Print confidence not available")
                    flowOf(null)
                }
            }
        }.runningFold(null as PrintConfidence?) { last, new ->
            // If we have a value, pass it on
            when {
                // A value carrying a confidence always passes through and resets the hold-over
                // counter.
                new?.confidence != null -> new.also { skippedValues = 0 }
                // New value does not have a value, only pass it on if we have skipped 5 or more values
                skippedValues < 5 -> (last ?: new).also { skippedValues++ }.also {
                    Napier.i(tag = tag, message = "Skipped value with description ${new?.description}")
                }
                else -> new
            }
        }
    }

    /**
     * Makes the Obico URL the only web URL, moving the alternative URL into webUrl when the
     * primary URL is not Obico.
     */
    private fun PrinterConfigurationV3.onlyObico() = when {
        webUrl.isObicoUrl() -> copy(alternativeWebUrl = null)
        alternativeWebUrl?.isObicoUrl() == true -> copy(webUrl = alternativeWebUrl!!, alternativeWebUrl = null)
        else -> error("Supposed to create only Obico instance but no obico URL: $webUrl ${alternativeWebUrl}")
    }

    private sealed class Service {
        data class Obico(
            val baseUrl: String,
            val apiKey: String,
        ) : Service()

        data class OctoEverywhere(
            val appKey: String,
        ) : Service()
    }

    /**
     * A null confidence means no service applies, the printer is not printing, or the hold-over
     * has ended.
     */
    data class State(val confidence: PrintConfidence?)
}
