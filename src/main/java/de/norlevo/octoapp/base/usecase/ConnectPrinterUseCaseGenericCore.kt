/*
 * A flow of the instance's configuration is flat-mapped into a combination of the engine's event
 * flow and a PSU-state flow, and each pair becomes a UiState. Because flatMapLatest is used, a new
 * configuration cancels the event and PSU flows of the previous one. doExecute stores the instance
 * id, and executeAction requires it. The top-level helpers take the core as a parameter and read
 * its tag and getPowerDevicesUseCase.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.ActionType
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.AvatarState
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase.UiState
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlin.time.Duration.Companion.seconds

/**
 * Connects to the printers that talk to the app directly (Bambu Lab, Centauri, Centauri 2): follows
 * the printer's events and the state of its power supply.
 */
class ConnectPrinterUseCaseGenericCore(
    val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
    val getPowerDevicesUseCase: GetPowerDevicesUseCase,
) : ConnectPrinterUseCase.Core {

    /**
     * This tag names the event subscription and the Napier logs of the PSU helpers.
     */
    val tag = "ConnectPrinterUseCase/Generic"
    private var instanceId: String? = null

    override suspend fun doExecute(param: ConnectPrinterUseCase.Params, logger: UseCase.Logger): Flow<UiState> {
        instanceId = param.instanceId
        // Captures this so the flow builders below, whose receiver is a FlowCollector, can pass
        // the core on.
        val core = this
        // filterNotNull drops null configurations. Until one arrives, only the onStart state is
        // emitted.
        return flow { emitInstanceInformation(core, param.instanceId) }.filterNotNull().flatMapLatest { config ->
            val events = printerEngineProvider.eventFlow(tag, config.id).mapNotNull { event ->
                when (event) {
                    is Event.Disconnected -> event
                    is Event.MessageReceived -> (event.message as? Message.Current)?.let { event }
                    is Event.Connected -> null
                }
            }
            // Only Disconnected events and MessageReceived events carrying Message.Current pass
            // the filter above; Connected is dropped. combine waits until both flows have emitted
            // once, then emits on each new value from either.
            combine(events, flow { emitPsuFlow(core, config) }) { event, psu ->
                logger.d("Event: $event PSU: $psu")
                // The PSU flow is typed Any?, so null or any value that is not a PowerState counts
                // as no power information.
                createState(config, event, psu as? GetPowerDevicesUseCase.PowerState)
            }
        }.onStart { emit(UiState.initializing.copy(title = getString("connect_printer___searching_for_printer_title"))) }
    }

    /**
     * Branches are tried in order: missing state, printing, operational, otherwise offline.
     * Printing comes first, so a printer whose flags report printing and operational shows the
     * printing title.
     */
    private fun createState(config: PrinterConfigurationV3, event: Event, psu: GetPowerDevicesUseCase.PowerState?): UiState {
        // This is null for a Disconnected event, since only a MessageReceived with Message.Current
        // carries a state.
        val state = ((event as? Event.MessageReceived)?.message as? Message.Current)?.state
        return when {
            state == null -> UiState(
                title = getString("connect_printer___printer_not_available_title", config.label),
                subtitle = (event as? Event.Disconnected)?.exception?.message,
                avatarState = AvatarState.Idle,
                allowSkip = true,
                exception = (event as? Event.Disconnected)?.exception,
                action = getString("connect_printer___retry"),
                actionType = ActionType.Retry,
            )

            state.flags.isPrinting() -> UiState(
                title = getString("connect_printer___printer_is_printing_title"),
                subtitle = null,
                avatarState = AvatarState.Party,
            )

            // A state that is neither printing nor operational falls to the offline branch below.
            // That branch offers TurnPsuOn only when the PSU reports Off; On, another state or no
            // PSU give no action.
            state.flags.operational -> UiState(
                title = getString("connect_printer___printer_connected_title"),
                subtitle = getString("connect_printer___printer_connected_detail_1"),
                avatarState = AvatarState.Party,
            )

            else -> UiState(
                title = getString("connect_printer___printer_offline_title"),
                subtitle = state.text,
                avatarState = AvatarState.Idle,
                action = if (psu == GetPowerDevicesUseCase.PowerState.Off) getString("connect_printer___turn_psu_on") else null,
                actionType = if (psu == GetPowerDevicesUseCase.PowerState.Off) ActionType.TurnPsuOn else null,
            )
        }
    }

    /**
     * Retry asks the engine to notify a connection change. TurnPsuOn reloads the config and turns
     * on the device that findPrinterPsu returns. A missing id, config or power device throws
     * IllegalArgumentException.
     */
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
}

/**
 * Emits the state of the printer's power supply, or a single null without one.
 */
internal fun psuFlowBlock(core: ConnectPrinterUseCaseGenericCore, c: PrinterConfigurationV3): suspend FlowCollector<Any?>.() -> Unit = {
    emitAll(core.getPowerDevicesUseCase.findPrinterPsu(c)?.state?.invoke() ?: flowOf(null))
}

/**
 * Logs the end of the PSU flow with its cause, which may be null.
 */
internal fun psuFlowCompletion(core: ConnectPrinterUseCaseGenericCore): suspend FlowCollector<Any?>.(Throwable?) -> Unit = { cause ->
    Napier.i(tag = core.tag, message = "PSU flow completed (cause=$cause)")
}

/**
 * A failed PSU check is tried again after a pause.
 */
internal fun psuFlowRetry(core: ConnectPrinterUseCaseGenericCore): suspend (Throwable) -> Boolean = { e ->
    Napier.w(tag = core.tag, message = "PSU flow failed, retrying", throwable = e)
    delay(5.seconds)
    true
}
