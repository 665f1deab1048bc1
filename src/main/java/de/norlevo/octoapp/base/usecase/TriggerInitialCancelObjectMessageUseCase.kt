package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.octoprint.OctoPrintEngine
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * OctoPrint's cancel-object plugin sends the objects of the job only when they change; this asks it
 * for the list now. Other printers report their objects with every status.
 */
class TriggerInitialCancelObjectMessageUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<TriggerInitialCancelObjectMessageUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val engine = printerEngineProvider.printer(param.instanceId) as? OctoPrintEngine ?: return
        engine.postPlugin("cancelobject", buildJsonObject { put("command", "objlist") })
    }

    data class Params(val instanceId: String)
}
