/*
 * Groups the toolhead, heater list, extruder and MCU maps and parsed config file that the profile
 * mapper combines into one printer profile.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExtruder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerHeaters
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMcu
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerToolhead

/**
 * Each key of extruders becomes one profile extruder.
 */
data class MoonrakerPrinterProfileMapperInput(
    val toolhead: MoonrakerToolhead?,
    val heaters: MoonrakerHeaters?,
    val extruders: Map<String, MoonrakerExtruder>,
    val mcus: Map<String, MoonrakerMcu>,
    val config: MoonrakerConfigFile?,
)
