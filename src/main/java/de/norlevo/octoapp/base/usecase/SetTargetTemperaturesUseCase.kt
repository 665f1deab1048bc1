/*
 * Overrides apply from BaseChangeTemperaturesUseCase so that the temperature map goes unchanged to
 * setTemperatureTargets on the printer API.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.api.PrinterApi

class SetTargetTemperaturesUseCase(
    printerEngineProvider: PrinterEngineProvider,
) : BaseChangeTemperaturesUseCase(printerEngineProvider) {
    override suspend fun apply(printerApi: PrinterApi, temperatures: Map<String, Float>) =
        printerApi.setTemperatureTargets(temperatures)
}
