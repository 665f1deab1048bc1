package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.exceptions.BrokenSetupException
import de.norlevo.octoapp.base.utils.ConnectivityHelper
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take

/**
 * Where the app is (sign-in, the active printer's controls, or the repair of a printer) and how
 * the active printer is connected. Collecting [connectionState] holds the connection open.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class BaseOrchestratorViewModelCore {

    val tag = "BaseOrchestratorViewModelCore"
    private val graph = SharedBaseInjector.get()
    val printerProvider = graph.printerEngineProvider
    val appOpenTime = MutableStateFlow(Clock.System.now())
    val manualNavigationState = MutableStateFlow<Pair<NavigationState, Instant>?>(null)
    private val activeInstance = graph.printerConfigRepository.instanceInformationFlow()

    // A state set by hand (repair) wins until the active printer or its configuration changes after it
    val navigationState: Flow<NavigationState> = NavigationStateFlow(activeInstance)
        .combine(manualNavigationState, NavigationStateSelector()::invoke)
        .distinctUntilChanged()

    // A change of the network has the printer's engine look for its best URL again (a saved change of the printer is none)
    private val connectivityChanges = ConnectivityChangeFlow(
        combine(
            ConnectivityHelper(graph.getKoin().get<Platform>().context).connectivityType,
            activeInstance.filterNotNull(),
            appOpenTime,
            ConnectivityStateCombiner()::invoke,
        ).distinctUntilChanged(),
        this,
    )

    val connectionState: Flow<ConnectionState> = combine(
        activeInstance.filterNotNull(),
        graph.preferences.updatedFlow.showActiveInstanceFlag(),
        ConnectionStateCombiner()::invoke,
    ).flatMapLatest { passiveConnectionFlow(it) }.combine(
        PairToUnitFlow(ActiveInstanceIdFlow(activeInstance).distinctUntilChanged().flatMapLatest { eventFlowForPrinter(it) }),
        ConnectionStateKeepFirst()::invoke,
    ).combine(connectivityChanges, ConnectionStateKeepFirst()::invoke).distinctUntilChanged()

    // A key that the active printer refuses breaks its setup until it is signed in to again: one error for each key refused
    val errorEvents: Flow<ErrorEvent> = ErrorEventFlow(
        activeInstance.filterNotNull().distinctUntilChangedBy { it.id to it.apiKey }.flatMapLatest { instance ->
            eventFlowForPrinter(instance.id).mapNotNull { (_, event) ->
                generateSequence((event as? Event.Disconnected)?.exception) { it.cause }.filterIsInstance<InvalidApiKeyException>().firstOrNull()
            }.take(1).map { BrokenSetupException(it, it.userMessage, instance, needsRepair = true) }
        },
        this,
    )

    internal fun Flow<Event.Connected?>.connectionStateMapping(instance: PrinterConfigurationV3, showLabelInBanner: Boolean) =
        connectionStates(ConnectionStateMapFlow(instance, showLabelInBanner, this))

    sealed class NavigationState {
        data object Login : NavigationState()

        data class Active(
            val instanceId: String,
            val colors: Settings.Appearance.Colors,
            val label: String,
            val companionPluginInstalled: Boolean,
            val companionPluginConnected: Boolean,
            val systemInfo: SystemInfo,
        ) : NavigationState()

        data class Repair(val instanceId: String) : NavigationState()
    }

    data class UiSettings(val leftHandMode: Boolean, val compactMode: Boolean)

    data class ErrorEvent(
        val message: CharSequence,
        val messageStack: String,
        val messageStackLong: CharSequence,
        val messageStackShort: String,
        val action: (() -> Unit)?,
    )

    /**
     * [connectionType] is null while the connection is lost and being made again.
     */
    data class ConnectionState(
        val now: Instant,
        val connectionType: ConnectionType?,
        val prefix: String,
        val colors: Settings.Appearance.Colors,
        val showLabelInBanner: Boolean,
    )
}

internal fun Throwable.errorEventRepairAction(core: BaseOrchestratorViewModelCore): () -> Unit = RepairNavigationAction(core, this)
