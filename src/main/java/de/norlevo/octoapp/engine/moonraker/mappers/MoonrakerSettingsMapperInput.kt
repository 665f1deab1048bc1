package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedMesh
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFluiddDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerLegacyWebcamDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMainsailDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOctoAppDatabase
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPowerDevices
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerServerInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerSystemInfo
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebcamList

/**
 * Everything the settings are built from. Databases and states that the printer lacks are null.
 */
internal data class MoonrakerSettingsMapperInput(
    val fluiddDatabase: MoonrakerFluiddDatabase?,
    val mainsailDatabase: MoonrakerMainsailDatabase?,
    val bedMesh: MoonrakerBedMesh?,
    val webcamList: MoonrakerWebcamList,
    val octoAppDatabase: MoonrakerOctoAppDatabase?,
    val printerObjects: List<String>,
    val serviceStates: Map<String, MoonrakerSystemInfo.SystemInfo.ServiceState>?,
    val powerDevices: MoonrakerPowerDevices?,
    val legacyWebcamDatabase: MoonrakerLegacyWebcamDatabase?,
    val info: MoonrakerServerInfo?,
    val printerConfigFile: MoonrakerConfigFile?,
    val preferredInterface: SystemInfo.Interface,
)
