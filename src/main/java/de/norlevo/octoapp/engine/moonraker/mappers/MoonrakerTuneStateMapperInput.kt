/*
 * Bundles the Moonraker objects that the tune-state mapper reads, so one immutable snapshot is
 * mapped at a time.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedScrews
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExtruder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMove
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerManualProbe
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOutputPin
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerScrewsTiltAdjust
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerToolhead
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericFan

/**
 * Fan maps are keyed by component name; those keys are also used to look up max_power and
 * off_below in the config sections, and only three output_pin keys are recognised as surrogates.
 */
data class MoonrakerTuneStateMapperInput(
    val toolhead: MoonrakerToolhead?,
    val extruder: MoonrakerExtruder?,
    val bedScrews: MoonrakerBedScrews?,
    val manualProbe: MoonrakerManualProbe?,
    val screwsTiltAdjust: MoonrakerScrewsTiltAdjust?,
    val gcodeMove: MoonrakerGcodeMove?,
    val fans: Map<String, MoonrakerGenericFan>,
    val fanSurrogates: Map<String, MoonrakerOutputPin>,
    val configFile: MoonrakerConfigFile?,
)
