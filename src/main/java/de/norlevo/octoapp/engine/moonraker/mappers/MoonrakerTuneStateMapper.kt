/*
 * Converts one snapshot of Moonraker printer objects into the app's TuneState. Speed and flow
 * factors become percentages, and fans from two sources are merged into one list. Manual
 * calibration processes are mapped inside a guard, so a bad value there nulls only that section.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.engine.moonraker.ext.convertToMoonrakerComponentLabel
import io.github.aakira.napier.Napier
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.jsonPrimitive

/**
 * A missing source object yields null fields rather than an error; an extrude factor of 1.05
 * becomes a flow rate of 105, and index 2 of the homing origin is used as the Z offset.
 */
fun MoonrakerTuneStateMapperInput.map() = TuneState(
    print = TuneState.Print(
        flowRate = gcodeMove?.extrudeFactor?.times(100),
        feedRate = gcodeMove?.speedFactor?.times(100),
    ),
    offsets = TuneState.Offsets(
        z = gcodeMove?.homingOrigin?.get(2)
    ),
    pressureAdvance = TuneState.PressureAdvance(
        pressureAdvance = extruder?.pressureAdvance,
        smoothTime = extruder?.smoothTime
    ),
    machineLimits = TuneState.MachineLimits(
        maxVelocity = toolhead?.maxVelocity,
        maxSquareCornerVelocity = toolhead?.squareCornerVelocity,
        maxAcceleration = toolhead?.maxAccel,
        maxAccelerationToDeceleration = toolhead?.maxAccelToDecel,
    ),
    fans = fans.map { (component, data) ->
        val maxSpeed = configFile?.config?.get(component)?.get("max_power")?.jsonPrimitive?.content?.toFloatOrNull() ?: 1f
        // Both limits are read from the fan's own config section and fall back to 1 and 0 when
        // absent or unparsable.
        val minSpeed = configFile?.config?.get(component)?.get("off_below")?.jsonPrimitive?.content?.toFloatOrNull() ?: 0f

        // Speed is rescaled to the configured maximum, so a reported 0.4 with max_power 0.8 shows
        // as 50; the label is built from the last space-separated word of the name.
        TuneState.Fan(
            component = component,
            label = component.split(" ").last().convertToMoonrakerComponentLabel(),
            speed = data.speed?.let { (it / maxSpeed) * 100f },
            offBelow = minSpeed * 100,
            rpm = data.rpm?.roundToInt(),
            isControllable = !component.startsWith("controller_fan") && !component.startsWith("heater_fan"),
            isPartCoolingFan = component == "fan"
        )
    } + fanSurrogates.mapNotNull { (component, data) ->
        val label = when (component) {
            "output_pin fan0" -> "Model fan"
            "output_pin fan1" -> "Back fan"
            "output_pin fan2" -> "Side fan"
            else -> null
        } ?: return@mapNotNull null

        // Only the three listed output pins survive; fan0 counts as part-cooling only when no
        // "fan" entry exists.
        TuneState.Fan(
            component = component,
            label = label,
            speed = data.value?.times(100),
            isPartCoolingFan = component == "output_pin fan0" && !fans.any { it.key == "fan" }
        )
    },
    manualProcesses = try {
        // Screw indexes come from the digits in each name ("screw3" gives 2); the base screw gets
        // no adjustment, and the entry is dropped when no screw needs adjusting.
        TuneState.ManualProcesses(
            bedScrewsAdjust = bedScrews?.let {
                TuneState.ManualProcesses.BedScrewsAdjust(
                    isActive = it.isActive == true,
                    currentScrew = it.currentScrew ?: 0,
                    acceptedScrews = it.acceptedScrews ?: 0,
                )
            },
            manualProbe = manualProbe?.let {
                TuneState.ManualProcesses.ManualProbe(
                    isActive = it.isActive == true,
                    zPosition = it.zPosition ?: 0f,
                    zPositionLower = it.zPositionLower,
                    zPositionUpper = it.zPositionUpper,
                )
            },
            screwsTiltAdjust = screwsTiltAdjust?.takeIf { it.maxDeviation == null }?.results?.let { result ->
                TuneState.ManualProcesses.ScrewsTiltAdjust(
                    id = abs(result.values.sumOf { it.z }.hashCode()).toString(), // Hash of the summed z values, changes with the results
                    results = result.map { (screw, adjust) ->
                        TuneState.ManualProcesses.ScrewsTiltAdjust.Result(
                            screwIndex = screw.filter { it.isDigit() }.toInt() - 1,
                            z = adjust.z.toFloat(),
                            adjustment = adjust.adjust.takeUnless { adjust.isBase },
                            adjustmentClockwise = (adjust.sign == "CW").takeUnless { adjust.isBase },
                        )
                    }
                ).takeIf { f -> f.results.any { it.adjustment != null } }
            },
        )
    } catch (e: Exception) {
        // A screw name without digits throws here, for example, and nulls every manual process,
        // not just that one.
        Napier.e("Failed to map manual processes", e, "MoonrakerTuneStateMapper")
        null
    }
)
