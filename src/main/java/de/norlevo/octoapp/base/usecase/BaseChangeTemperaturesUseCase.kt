/*
 * Turns one component and temperature pair into a map and passes it, with the instance's
 * PrinterApi, to the subclass's apply.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.api.PrinterApi

/**
 * Sends one temperature per component to the printer; the subclass picks what is set (targets or
 * offsets).
 */
abstract class BaseChangeTemperaturesUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<BaseChangeTemperaturesUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        // Temperature(210f, "tool0") becomes mapOf("tool0" to 210f), so the map always holds
        // exactly one entry.
        val temperatures = mapOf(param.temperature.component to param.temperature.actualTemperature)
        apply(printerEngineProvider.printer(param.instanceId).printerApi, temperatures)
    }

    /**
     * Implementations decide which PrinterApi call receives the map.
     */
    protected abstract suspend fun apply(printerApi: PrinterApi, temperatures: Map<String, Float>)

    data class Params(
        val temperature: Temperature,
        val instanceId: String,
    )

    data class Temperature(
        val actualTemperature: Float,
        val component: String,
    )
}
