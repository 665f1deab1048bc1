/*
 * Picks one of three cores by the stored printer type and returns that core's UiState flow
 * unchanged. The chosen core is kept so that executeAction reaches the same core that produced the
 * shown states. doExecute must run first, otherwise executeAction throws IllegalArgumentException.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow

/**
 * Observes a printer while the app connects to it, as states to show. The work is done by the core
 * of the printer's platform; [executeAction] runs the action the last state offered.
 */
class ConnectPrinterUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val octoPrintCore: ConnectPrinterUseCaseOctoPrintCore,
    private val moonrakerCore: ConnectPrinterUseCaseMoonrakerCore,
    private val genericCore: ConnectPrinterUseCaseGenericCore,
) : UseCase<ConnectPrinterUseCase.Params, Flow<ConnectPrinterUseCase.UiState>>() {

    /**
     * Replaced on each doExecute, so actions always go to the core of the most recent call.
     */
    private var activeCore: Core? = null

    override suspend fun doExecute(param: Params, logger: Logger): Flow<UiState> {
        // An instance missing from the repository gives a null type and falls to the generic core.
        // Any type other than OctoPrint and Moonraker does the same.
        val core = when (printerConfigurationRepository[param.instanceId]?.type) {
            BackendType.OctoPrint -> octoPrintCore
            BackendType.Moonraker -> moonrakerCore
            else -> genericCore
        }
        activeCore = core
        return core.doExecute(param, logger)
    }

    suspend fun executeAction(actionType: ActionType) = requireNotNull(activeCore) { "Not executed yet" }.executeAction(actionType)

    interface Core {
        suspend fun doExecute(param: Params, logger: UseCase.Logger): Flow<UiState>
        suspend fun executeAction(actionType: ActionType)
    }

    data class Params(val instanceId: String)

    /**
     * The cores set action and actionType together: a label for the button and the value to pass
     * to executeAction.
     */
    data class UiState(
        val title: String,
        val subtitle: String?,
        val avatarState: AvatarState,
        val allowSkip: Boolean = false,
        val exception: Throwable? = null,
        val action: String? = null,
        val actionType: ActionType? = null,
    ) {
        companion object {
            val initializing
                get() = UiState(
                    title = getString("connect_printer___searching_for_octoprint_title"),
                    subtitle = null,
                    avatarState = AvatarState.Swim,
                )
        }
    }

    enum class AvatarState {
        Idle,
        Swim,
        Party,
    }

    enum class ActionType {
        Retry,
        TurnPsuOn,
    }
}
