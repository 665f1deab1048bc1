/*
 * Combines a polled printing-state flow with a PSU flow into UiStates. The PSU flow is rebuilt by
 * flatMapLatest each time the instance information changes. createState maps each pair to a
 * screen; while the printer is offline with no PSU action to offer, it also fires a throttled
 * auto-connect in the core's own coroutine scope. doExecute resets the stored instance id and that
 * scope, and executeAction depends on the id.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.ActionType
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.AvatarState
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.UiState
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.http.framework.withoutBasicAuth
import de.norlevo.octoapp.sharedcommon.http.framework.withoutQuery
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds

/**
 * Connects to OctoPrint: waits for the server, has OctoPrint connect the printer (when auto-connect
 * is on) and offers to turn on the printer's power supply while the printer is offline.
 */
class ConnectPrinterUseCaseOctoPrintCore(
    private val octoPreferences: OctoPreferences,
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
    val getPowerDevicesUseCase: GetPowerDevicesUseCase,
    private val autoConnectPrinterUseCase: AutoConnectPrinterUseCase,
) : ConnectPrinterUseCase.Core {

    val tag = "ConnectPrinterUseCase/OctoPrint"
    private var instanceId: String? = null
    /**
     * This scope holds the auto-connect requests. It is cancelled and replaced on each doExecute.
     */
    private var scope = CoroutineScope(SupervisorJob())
    /**
     * Wall-clock milliseconds of the last auto-connect request. The starting value of 0 lets the
     * first request through at once.
     */
    private var lastAutoConnect = 0L

    override suspend fun doExecute(param: ConnectPrinterUseCase.Params, logger: UseCase.Logger): Flow<UiState> {
        instanceId = param.instanceId
        // Cancelling first stops auto-connects left from the previous flow. SupervisorJob keeps
        // one failed launch from cancelling its siblings.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + RebuildScopeExceptionHandler(this))
        // A new instance information cancels the running PSU check and starts another. catch logs
        // a failed check so the failure does not travel on to the combined flow.
        val psuFlow = printerConfigurationRepository.instanceInformationFlow(param.instanceId).flatMapLatest { instance ->
            flow<PsuState?> { psuSupportedCheck(instance, this@ConnectPrinterUseCaseOctoPrintCore) }
                .onStart { psuCheckStarted(this@ConnectPrinterUseCaseOctoPrintCore) }
                .onCompletion { psuCheckFinished(this@ConnectPrinterUseCaseOctoPrintCore, it) }
                .catch { Napier.w(tag = tag, message = "PSU check failed", throwable = it) }
        }

        // combine emits only after both sources have emitted, then on each new value from either.
        // The initializing state gives the screen something to show before that.
        return combine(flow { emitPrintingState(this@ConnectPrinterUseCaseOctoPrintCore, param.instanceId) }, psuFlow) { printing, psu ->
            logger.d("PrintingState: $printing PsuState: $psu")
            createState(printing, psu)
        }.onStart { emit(UiState.initializing) }
    }

    /**
     * Polls the printer once per second; a failing request means OctoPrint is not reachable.
     */
    fun isPrintingFlow(printer: String): Flow<PrintingState> = flow {
        // Loops until the collecting coroutine is cancelled. The engine is fetched from the
        // provider again on each pass.
        while (currentCoroutineContext().isActive) {
            val engine = printerEngineProvider.printer(printer)
            try {
                val state = engine.printerApi.getPrinterState().state
                emit(
                    when {
                        // Printing wins over operational. A printer that is operational but not
                        // printing is Connected; anything else is offline with the server's state
                        // text.
                        state.flags.isPrinting() -> PrintingState.Printing
                        state.flags.operational -> PrintingState.Connected
                        else -> PrintingState.PrinterOffline(state.text)
                    }
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the flow does not show up as
                // NotAvailable. Other failures carry the base URL, stripped of basic-auth
                // credentials and query, for display.
                throw e
            } catch (e: Exception) {
                // OctoPrint answers 409 while it is not connected to the printer
                emit(
                    if (e is PrinterApiException && e.responseCode == 409) PrintingState.PrinterOffline(e.userFacingMessage)
                    else PrintingState.NotAvailable(e, engine.baseUrl.value.url.withoutBasicAuth().withoutQuery().toString())
                )
            }
            // The one-second pause follows success and failure alike.
            delay(1.seconds)
        }
    }

    /**
     * When offline, TurnPsuOn is offered if PSU commands are available and isOn is not true; with
     * commandsAvailable true and isOn null, the PSU action shows. A null PsuState leads to
     * auto-connect and the connecting screen.
     */
    private fun createState(printing: PrintingState, psu: PsuState?) = when (printing) {
        is PrintingState.NotAvailable -> UiState(
            title = getString("connect_printer___octoprint_not_available_title", getInstanceName()),
            subtitle = "${printing.url}\n\n${getString("connect_printer___octoprint_not_available_detail")}",
            avatarState = AvatarState.Idle,
            allowSkip = true,
            exception = printing.exception,
            action = getString("connect_printer___retry"),
            actionType = ActionType.Retry,
        )

        is PrintingState.PrinterOffline -> if (psu?.commandsAvailable == true && psu.isOn != true) {
            UiState(
                title = getString("connect_printer___printer_offline_title"),
                subtitle = printing.text,
                avatarState = AvatarState.Idle,
                action = getString("connect_printer___turn_psu_on"),
                actionType = ActionType.TurnPsuOn,
            )
        } else {
            // This runs for every combined value, about once per poll while offline. The 10-second
            // throttle in autoConnect limits the actual requests.
            autoConnect()
            UiState(
                title = getString("connect_printer___printer_is_connecting_title"),
                subtitle = printing.text,
                avatarState = AvatarState.Swim,
            )
        }

        PrintingState.Printing -> UiState(
            title = getString("connect_printer___printer_is_printing_title"),
            subtitle = null,
            avatarState = AvatarState.Party,
        )

        PrintingState.Connected -> UiState(
            title = getString("connect_printer___printer_connected_title"),
            subtitle = getString("connect_printer___printer_connected_detail_1"),
            avatarState = AvatarState.Party,
        )
    }

    /**
     * Asks OctoPrint to connect the printer, at most every 10 seconds, when the user wants that.
     */
    private fun autoConnect() {
        val id = instanceId ?: return
        // No request is made without a stored id, with the preference off, or within 10 000 ms of
        // the last attempt. Calls at 0 s, 3 s and 11 s send requests at 0 s and 11 s.
        if (!octoPreferences.isAutoConnectPrinter || System.currentTimeMillis() - lastAutoConnect < 10_000) return
        lastAutoConnect = System.currentTimeMillis()
        // The request runs in the core's scope, so the state flow does not wait for the POST.
        scope.launch { autoConnectPrinterUseCase.execute(AutoConnectPrinterUseCase.Params(instanceId = id)) }
    }

    /**
     * Falls back to "OctoPrint" when no id is stored or the repository has no config for it.
     */
    private fun getInstanceName() = instanceId?.let { printerConfigurationRepository[it] }?.label ?: "OctoPrint"

    override suspend fun executeAction(actionType: ActionType) {
        val id = requireNotNull(instanceId) { "Not executed yet" }
        when (actionType) {
            ActionType.Retry -> printerEngineProvider.printer(id).notifyConnectionChange()
            ActionType.TurnPsuOn -> {
                val config = requireNotNull(printerConfigurationRepository[id]) { "No printer with id $id" }
                requireNotNull(getPowerDevicesUseCase.findPrinterPsu(config)) { "No power device for the printer" }.device.turnOn()
            }
        }
    }

    /**
     * createState reads only commandsAvailable and isOn.
     */
    data class PsuState(
        val usePsForCommands: Boolean,
        val commandsAvailable: Boolean,
        val plugin: String?,
        val isOn: Boolean? = null,
    )
}

/**
 * Each value is what one poll of isPrintingFlow found. NotAvailable means the request failed,
 * PrinterOffline means the server has no working printer connection (its text may be null), and
 * Connected and Printing come from the state flags.
 */
sealed class PrintingState {
    data class NotAvailable(val exception: Exception, val url: String) : PrintingState()
    data class PrinterOffline(val text: String?) : PrintingState()
    data object Connected : PrintingState()
    data object Printing : PrintingState()
}

/**
 * On maps to true, Off to false and any other state to null. Both command flags are always true.
 */
@Suppress("UNUSED_PARAMETER")
internal fun GetPowerDevicesUseCase.PowerState.toPsuState(core: ConnectPrinterUseCaseOctoPrintCore) = ConnectPrinterUseCaseOctoPrintCore.PsuState(
    usePsForCommands = true,
    commandsAvailable = true,
    plugin = null,
    isOn = when (this) {
        GetPowerDevicesUseCase.PowerState.On -> true
        GetPowerDevicesUseCase.PowerState.Off -> false
        else -> null
    },
)

/**
 * Only logs the state under the core's tag.
 */
internal fun updatePsuState(core: ConnectPrinterUseCaseOctoPrintCore, state: ConnectPrinterUseCaseOctoPrintCore.PsuState) =
    Napier.i(tag = core.tag, message = "PSU state: $state")
