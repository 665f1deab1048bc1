/*
 * Turns one Moonraker status snapshot, a map keyed by printer object name, into the engine's
 * Message.Current. Objects that several parts of the message need are looked up once by name,
 * while sensors, fans and output pins are picked out by their value type. Each section of the
 * message (state, progress, job, tune state, print objects) is built by its own mapper input's
 * map(). Temperatures are an optional store, expanded into one sample per second, followed by the
 * current readings, so the list runs oldest to newest.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.models.event.HistoricTemperatureData
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.printer.ComponentTemperature
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerBedScrews
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerConfigFile
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerDisplayStatus
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExcludeObject
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerExtruder
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileMetadata
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMove
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerManualProbe
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerMotionReport
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOutputPin
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerScrewsTiltAdjust
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerStepperEnable
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTemperatureStore
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerToolhead
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerVirtualSdCard
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebhooks
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericFan
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericHeater
import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerGenericTemperatureSensor
import de.norlevo.octoapp.engine.moonraker.dto.getItem
import de.norlevo.octoapp.engine.moonraker.ext.convertToMoonrakerComponentLabel
import de.norlevo.octoapp.engine.moonraker.ext.filterAsMoonrakerComponent
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds the current message from the printer objects. The temperature store, when given, becomes
 * the history before the current temperatures (one sample per second, the last one a second before
 * [currentEventTime]); [gcode] are the new console lines. Without [includeFiles] the job's file is
 * left out.
 */
fun MoonrakerPrinterObjectsQuery.StatusItems.map(
    currentEventTime: Instant,
    includeFiles: Boolean = true,
    gcode: List<String>,
    temperatureStore: MoonrakerTemperatureStore? = null,
    activeFile: MoonrakerFileMetadata? = null,
    context: MoonrakerNotifyStatusMapperContext,
): Message.Current {
    val printStats = getItem<MoonrakerPrintStats>("print_stats")
    val virtualSdCard = getItem<MoonrakerVirtualSdCard>("virtual_sdcard")
    val gcodeMove = getItem<MoonrakerGcodeMove>("gcode_move")
    val toolhead = getItem<MoonrakerToolhead>("toolhead")
    val configFile = getItem<MoonrakerConfigFile>("configfile")
    // The map keys stay the raw object names; they serve as temperature keys, as labels through
    // convertToMoonrakerComponentLabel, and as section names when max_temp is read from the
    // config. Only entries passing filterAsMoonrakerComponent are kept.
    val sensors = filter { (key, value) -> value is MoonrakerGenericTemperatureSensor && key.filterAsMoonrakerComponent() }
        .mapValues { it.value as MoonrakerGenericTemperatureSensor }

    // A target is set only for sensors that are also a MoonrakerGenericHeater; every other sensor
    // reports a null target.
    val current = HistoricTemperatureData(
        time = currentEventTime.toEpochMilliseconds(),
        components = sensors.mapValues { (_, sensor) ->
            ComponentTemperature(actual = sensor.temperature, target = (sensor as? MoonrakerGenericHeater)?.target)
        },
    )
    // Each sample's age comes from its distance to the end of its list. With n readings, index i
    // is n - i seconds old, so [20, 21, 22] becomes 3 s, 2 s and 1 s before currentEventTime.
    // Lists of different lengths line up at their ends. groupBy merges equal ages across
    // components, so older samples can lack the components whose lists are shorter. Sorting by
    // descending age puts the oldest first. A target is taken from the same index and is null past
    // the end of targets.
    val history = temperatureStore?.components.orEmpty().flatMap { (component, store) ->
        val count = store.temperatures?.size ?: 0
        // A component whose temperatures list is null gives count 0 and adds no samples.
        store.temperatures.orEmpty().mapIndexed { index, temperature ->
            Triple(count - index, component, ComponentTemperature(actual = temperature, target = store.targets?.getOrNull(index)))
        }
    }.groupBy { it.first }.entries.sortedByDescending { it.key }.map { (secondsAgo, samples) ->
        HistoricTemperatureData(
            time = (currentEventTime - secondsAgo.seconds).toEpochMilliseconds(),
            components = samples.associate { it.second to it.third },
        )
    }

    // The current sample is appended after the history, so the list ends with the newest reading.
    // tempMaxs keeps only sensors whose config section has a max_temp that parses as a float. Only
    // heaters are editable. job is null when includeFiles is false. isHistoryMessage is true
    // whenever a store is passed, even an empty one. The extruder is looked up under the name the
    // toolhead reports, or "extruder" if it reports none. All output pins go in as fan surrogates,
    // without the component filter that fans get.
    return Message.Current(
        logs = gcode,
        temps = history + current,
        tempLabels = sensors.keys.associateWith { it.convertToMoonrakerComponentLabel() },
        tempMaxs = sensors.keys.mapNotNull { key ->
            configFile?.config?.get(key)?.get("max_temp")?.jsonPrimitive?.contentOrNull?.toFloatOrNull()?.let { key to it }
        }.toMap(),
        tempEditables = sensors.filterValues { it is MoonrakerGenericHeater }.keys.toList(),
        state = MoonrakerPrinterStateMapperInput(stats = printStats, webhooks = getItem<MoonrakerWebhooks>("webhooks")).map(),
        progress = MoonrakerProgressInformationMapperInput(
            virtualSdCard = virtualSdCard,
            printStats = printStats,
            activeFile = activeFile,
            gcodeMove = gcodeMove,
            displayStatus = getItem<MoonrakerDisplayStatus>("display_status"),
            context = context,
        ).map(),
        job = if (includeFiles) MoonrakerPrintJobMapperInput(virtualSdCard, printStats, activeFile).map() else null,
        serverTime = currentEventTime,
        isHistoryMessage = temperatureStore != null,
        tuneState = MoonrakerTuneStateMapperInput(
            toolhead = toolhead,
            extruder = getItem<MoonrakerExtruder>(toolhead?.extruder ?: "extruder"),
            bedScrews = getItem<MoonrakerBedScrews>("bed_screws"),
            manualProbe = getItem<MoonrakerManualProbe>("manual_probe"),
            screwsTiltAdjust = getItem<MoonrakerScrewsTiltAdjust>("screws_tilt_adjust"),
            gcodeMove = gcodeMove,
            fans = filter { (key, value) -> value is MoonrakerGenericFan && key.filterAsMoonrakerComponent() }.mapValues { it.value as MoonrakerGenericFan },
            fanSurrogates = filter { it.value is MoonrakerOutputPin }.mapValues { it.value as MoonrakerOutputPin },
            configFile = configFile,
        ).map(),
        realTimeStats = toolhead?.let {
            // The position comes from the first source present: motion_report's live position,
            // then gcode_move's position, then the toolhead's own. Indexes 0 to 2 are taken as x,
            // y and z, and a shorter list gives null for the missing axes.
            val position = getItem<MoonrakerMotionReport>("motion_report")?.livePosition ?: gcodeMove?.gcodePosition ?: it.position
            // The homed flags are null when homedAxes is null. XY counts as homed only when both
            // "x" and "y" appear. Velocities are always null here.
            Message.Current.RealTimeStats(
                toolhead = Message.Current.RealTimeStats.Toolhead(
                    homedXY = it.homedAxes?.let { axes -> "x" in axes && "y" in axes },
                    homedZ = it.homedAxes?.let { axes -> "z" in axes },
                    x = position?.getOrNull(0),
                    y = position?.getOrNull(1),
                    z = position?.getOrNull(2),
                    vX = null,
                    vY = null,
                ),
                steppers = getItem<MoonrakerStepperEnable>("stepper_enable")?.steppers?.let { Message.Current.RealTimeStats.Steppers(it) },
            )
        },
        printObjects = getItem<MoonrakerExcludeObject>("exclude_object")?.map(),
        pendingSettingsSave = configFile?.saveConfigPending == true,
    )
}
