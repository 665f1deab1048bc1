package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCaseOctoPrintCore.PsuState
import de.norlevo.octoapp.engine.models.power.PowerDevice

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Emits the PSU state for the instance, or null if there is no instance. The "printerpsu" default
 * wins; otherwise a device is chosen only when exactly one can control printer power.
 */
internal suspend fun FlowCollector<PsuState?>.psuSupportedCheck(
    instance: PrinterConfigurationV3?,
    core: ConnectPrinterUseCaseOctoPrintCore,
) {
    if (instance == null) {
        emit(null)
        return
    }

    //region Check if any PSU commands are available
    val allPddevices = core.getPowerDevicesUseCase.execute(
        GetPowerDevicesUseCase.Params(
            instanceId = instance.id,
            capabilities = listOf(PowerDevice.Capability.ControlPrinterPower)
        )
    ).results
    //endregion

    //region Check if a device was selected or there might be one
    val selectedDeviceUniqueId =
        instance.appSettings?.defaultPowerDevices?.get("printerpsu") ?: allPddevices.firstOrNull()
            .takeIf { allPddevices.size == 1 }
            ?.device
            ?.uniqueId
    //endregion

    //region If none, emit empty state and return
    if (selectedDeviceUniqueId == "none") {
        // "none" is an explicit opt-out, so commands are reported unavailable even if devices
        // exist.
        Napier.i("Default power device is none", tag = core.tag)
        emit(
            PsuState(
                plugin = null,
                usePsForCommands = false,
                commandsAvailable = false
            )
        )
        return
    }
    //endregion

    Napier.i("Default power device: $selectedDeviceUniqueId", tag = core.tag)

    //region If no device is selected, emit whether any device is available
    if (selectedDeviceUniqueId == null) {
        // No choice was made, so commands are offered whenever at least one capable device exists.
        Napier.i("Default power device is null", tag = core.tag)
        emit(
            PsuState(
                plugin = null,
                usePsForCommands = false,
                commandsAvailable = allPddevices.isNotEmpty(),
            )
        )
        return
    }
    //endregion

    //region Fetch the selected device and emit its state
    val devicesWithApiIssues = core.getPowerDevicesUseCase.execute(
        GetPowerDevicesUseCase.Params(
            instanceId = instance.id,
            power = selectedDeviceUniqueId,
        )
    ).results
    // If the selected id finds no device or no state, null is emitted.
    val psuState = devicesWithApiIssues.firstOrNull()?.state
    emitAll(
        (psuState?.invoke()?.map {
            it.toPsuState(core = core)
        }?.onEach {
            // Each mapped state goes to updatePsuState before it reaches the collector.
            updatePsuState(core, it)
        } ?: flowOf(null))
    )
    //endregion

}
