/*
 * Drives the connect-printer screen for a Moonraker instance. doExecute emits the instance id into
 * instanceIdFlow, which resolves the engine for that id and starts polling its printer state once
 * per second. Each combination of the latest poll result, a ten-second "not available" timer and
 * the engine's active base URL is mapped by createState to one UiState. executeAction reuses the
 * same engine flow to send a firmware restart. Instance name and interface label are read from the
 * configuration repository on every state build.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.ActionType
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.AvatarState
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.UiState
import de.norlevo.octoapp.engine.asMoonraker
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.models.system.label
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.http.framework.withoutBasicAuth
import de.norlevo.octoapp.sharedcommon.http.framework.withoutQuery
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds

class ConnectPrinterUseCaseMoonrakerCore(
    private val octoPreferences: OctoPreferences,
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
) : ConnectPrinterUseCase.Core {

    private val tag = "ConnectPrinterUseCase/Moonraker"
    private val notAvailableTimeout = 10.seconds
    /**
     * Starts as null, so the engine, state and URL flows stay idle until onStart in doExecute sets
     * the id. A later, different id switches all of them through flatMapLatest.
     */
    private val instanceIdFlow = MutableStateFlow<String?>(null)

    private fun getInterfaceLabel(): String {
        val systemInfo = instanceIdFlow.value?.let(printerConfigurationRepository::get)?.systemInfo
        return (systemInfo?.interfaceType).label
    }

    /**
     * Uses the configured label, otherwise the interface label. That label is built from a null
     * interface type when there is no configuration or system info.
     */
    private fun getInstanceName(): String = instanceIdFlow.value?.let(printerConfigurationRepository::get)?.label
        ?: getInterfaceLabel()

    private val engineFlow = instanceIdFlow
        .filterNotNull()
        .flatMapLatest { printerEngineProvider.printerFlow(it) }

    private val printerStateFlow = engineFlow.filterNotNull().flatMapLatest { engine ->
        // Polls the printer state once per second
        flow<Pair<PrinterState.State?, Exception?>> {
            // This first (null, null) pair lets combine emit before any request returns, so the
            // screen starts in the initializing state.
            emit(null to null)
            var error503Counter = 0
            var lastState: PrinterState.State? = null

            while (currentCoroutineContext().isActive) {
                try {
                    val state = engine.asMoonraker().printerApi.getPrinterState().state
                    emit(state to null)
                    error503Counter = 0
                    lastState = state
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation, for example when flatMapLatest switches
                    // engines, stops the loop instead of being shown as an error state.
                    throw e
                } catch (e: PrinterApiException) {
                    // Up to three 503 responses in a row repeat the last good state instead of
                    // showing an error. After a success, 503s with counter 0, 1 and 2 are
                    // suppressed, and the fourth emits the exception. The counter resets only on
                    // success, and a 503 before any success is reported at once.
                    if (e.responseCode == 503 && lastState != null && error503Counter < 3) {
                        emit(lastState to null)
                        Napier.w(tag = tag, message = "Suppressing 503 state (error503Counter=$error503Counter, message=${e.body})")
                        error503Counter++
                    } else {
                        emit(null to e)
                    }
                } catch (e: Exception) {
                    Napier.w(tag = tag, throwable = e, message = "Error in printer state loop")
                    emit(null to e)
                }

                delay(1.seconds)
            }
        }
    }

    /**
     * A cold flow, so each collection restarts the timer: false at once, true after ten seconds.
     * createState only looks at it when there is neither a state nor an error.
     */
    private val notAvailableFlow = flow {
        emit(false)
        delay(notAvailableTimeout)
        emit(true)
    }

    private val activeUrlFlow = engineFlow.filterNotNull().flatMapLatest { it.baseUrl }

    override suspend fun doExecute(param: ConnectPrinterUseCase.Params, logger: UseCase.Logger) = combine(
        printerStateFlow,
        notAvailableFlow,
        activeUrlFlow,
    ) { (printerState, printerStateError), notAvailable, activeUrl ->

        val log = printerState?.copy(text = printerState.text?.replace("\n", " ")?.take(32))
        // The state text is flattened to one line and cut to 32 characters only for this log
        // entry.
        logger.d(
            """
                    ----
                      PrinterState: $log
                      Exception: $printerStateError
                      NotAvailable: $notAvailable
                      ActiveUrl: $activeUrl
                    ----
                """.trimIndent()
        )

        createState(
            printerState = printerState,
            exception = printerStateError,
            notAvailable = notAvailable,
            activeUrl = activeUrl.url,
        )
    }.onStart {
        // Setting the id here starts the engine lookup that all three combined flows wait on.
        instanceIdFlow.emit(param.instanceId)
    }

    private fun createState(
        printerState: PrinterState.State?,
        exception: Exception?,
        notAvailable: Boolean,
        activeUrl: Url
    ) = if (exception != null) {
        // An error has the highest priority, then a state, then the timeout. For example, a state
        // that arrives at 12 seconds still shows as connected even though notAvailable is already
        // true.
        createMoonrakerNotAvailableState(exception, activeUrl)
    } else if (printerState != null) {
        when {
            // Operational means connected, ioBusy means connecting, and anything else is offline,
            // with the printer's text as the subtitle.
            printerState.flags.operational -> createConnectedState()
            // Moonraker passes its startup state as the last flag
            printerState.flags.ioBusy -> createConnectingState()
            else -> createPrinterOfflineState(printerState.text)
        }
    } else if (notAvailable) {
        createMoonrakerNotAvailableState(
            exception = IllegalStateException("No response within $notAvailableTimeout, still trying to connect"),
            url = activeUrl,
        )
    } else {
        createInitializingState()
    }

    override suspend fun executeAction(actionType: ActionType) {
        // Suspends until the engine flow has a value. If that first value is null, it throws, and
        // only Retry is handled.
        val engine = engineFlow.first() ?: throw IllegalArgumentException("Missing engine")
        when (actionType) {
            ActionType.Retry -> engine.printerApi.executeGcodeCommand(GcodeCommand.Single("FIRMWARE_RESTART"))
            else -> throw IllegalStateException("Unable to handle action $actionType")
        }

        // Holds the caller for five seconds after the restart command is sent before returning.
        delay(5.seconds)
    }

    private fun createInitializingState() = UiState.initializing.copy(
        title = getString("connect_printer___searching_for_moonraker_title", getInstanceName())
    )

    private fun createMoonrakerNotAvailableState(exception: Throwable, url: Url) = UiState(
        title = getString("connect_printer___moonraker_not_available_title", getInstanceName()),
        subtitle = "${url.withoutBasicAuth().withoutQuery()}\n\n${
            getString("connect_printer___moonraker_not_available_detail", getInstanceName())
        }",
        avatarState = AvatarState.Idle,
        allowSkip = true,
        exception = exception,
    )

    private fun createConnectingState() = UiState(
        title = getString("connect_printer___printer_is_connecting_title"),
        subtitle = null,
        avatarState = AvatarState.Swim,
    )

    /**
     * The only state that offers an action; its Retry type is what executeAction turns into
     * FIRMWARE_RESTART.
     */
    private fun createPrinterOfflineState(detail: String?) = UiState(
        title = getString("connect_printer___printer_offline_title"),
        subtitle = detail,
        avatarState = AvatarState.Idle,
        action = getString("connect_printer___moonraker_firmware_restart"),
        actionType = ActionType.Retry,
    )

    private fun createConnectedState() = UiState(
        title = getString("connect_printer___printer_connected_title"),
        subtitle = getString("connect_printer___printer_connected_detail_1"),
        avatarState = AvatarState.Party,
    )
}
