/*
 * Power-cycles the printer. It looks up the printer's configuration, picks its supply through
 * findPrinterPsu, switches it off, waits five seconds and switches it on again. findPrinterPsu
 * queries either the single device stored under "printerpsu" or every device able to control
 * printer power. Devices found the second way are accepted only when exactly one exists.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.engine.models.power.PowerDevice
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/**
 * Turns the printer's power supply off and on again.
 */
class CyclePsuUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val getPowerDevicesUseCase: GetPowerDevicesUseCase,
) : UseCase<CyclePsuUseCase.Params, Unit>() {

    override suspend fun doExecute(param: Params, logger: Logger) {
        val config = requireNotNull(printerConfigurationRepository[param.instanceId]) { "No printer with id ${param.instanceId}" }
        // Fails when nothing is chosen or found, and also when several devices qualify and none
        // was chosen.
        val psu = requireNotNull(getPowerDevicesUseCase.findPrinterPsu(config)) { "No power device selected for the printer" }.device
        logger.i("Cycling ${psu.uniqueId}")
        psu.turnOff()
        // The pause lies between off and on, so cancelling the coroutine during it skips turnOn.
        delay(5.seconds)
        psu.turnOn()
    }

    data class Params(val instanceId: String)
}

/**
 * The device chosen for the printer's power ("printerpsu"), else the only device that can control
 * it. None when the choice is "none".
 */
internal suspend fun GetPowerDevicesUseCase.findPrinterPsu(config: PrinterConfigurationV3): GetPowerDevicesUseCase.DeviceResult? {
    val selected = config.appSettings?.defaultPowerDevices?.get("printerpsu")
    // With a chosen device the capability filter is null and only the id filter applies. Without
    // one, only the capability filter applies.
    val devices = execute(
        GetPowerDevicesUseCase.Params(
            instanceId = config.id,
            capabilities = listOf(PowerDevice.Capability.ControlPrinterPower).takeIf { selected == null },
            power = selected,
        )
    ).results
    // singleOrNull gives null for zero or for two or more candidates, so an ambiguous set never
    // picks a device. With a chosen id, the first match is taken.
    return if (selected == null) devices.singleOrNull() else devices.firstOrNull()
}
