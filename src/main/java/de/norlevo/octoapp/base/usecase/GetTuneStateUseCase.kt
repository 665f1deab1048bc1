package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * The tune state of the printer as its status arrives. With [Params.activePoll] the flow holds a
 * connection to the printer open while collected; else it only listens to the status others
 * receive.
 */
class GetTuneStateUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetTuneStateUseCase.Params, Flow<TuneState>>() {

    override suspend fun doExecute(param: Params, logger: Logger): Flow<TuneState> = channelFlow {
        if (param.activePoll) launch { printerEngineProvider.eventFlow(tag = "GetTuneStateUseCase", instanceId = param.instanceId).collect() }
        printerEngineProvider.passiveCurrentMessageFlow(tag = "GetTuneStateUseCase", instanceId = param.instanceId)
            .mapNotNull { it.tuneState }
            .distinctUntilChanged()
            .collect { send(it) }
    }

    data class Params(
        val instanceId: String,
        val activePoll: Boolean,
    )
}
