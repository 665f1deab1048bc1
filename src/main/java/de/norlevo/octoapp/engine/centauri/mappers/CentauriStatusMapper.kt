/*
 * Turns one Centauri status snapshot into the app's `Message.Current` event model. Four private
 * mappers each build a partial `Message.Current` from the same status: printer state with progress
 * and job, temperatures, tune state, and realtime toolhead stats. `map` then copies the fields it
 * needs from each one. Every mapper catches its own exceptions, logs them under `logTag`, and
 * returns an empty `Message.Current` stamped with `now`. A failure in one section therefore blanks
 * only that section and leaves the others intact.
 */
package de.norlevo.octoapp.engine.centauri.mappers

import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriStatus
import de.norlevo.octoapp.engine.models.event.HistoricTemperatureData
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation
import de.norlevo.octoapp.engine.models.printer.ComponentTemperature
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlin.math.roundToLong
import kotlin.time.Clock
import kotlin.time.Instant

private const val logTag = "CentauriStatusMapper"

/**
 * `now` is passed to every mapper so the snapshot shares one timestamp, and `activeFile` becomes
 * the job when it is non-null.
 */
fun CentauriStatus.map(
    now: Instant = Clock.System.now(),
    activeFile: FileObject.File? = null
): Message.Current {
    // The four calls are independent of each other, and each one reads only the status and `now`.
    val printerState = mapPrinterState(now, activeFile)
    val temperatures = mapTemperatures(now)
    val tuneState = mapTuneState(now)
    val realtimeStats = mapRealtimeStats(now)

    // Logs are always empty, and `serverTime` is `now` rather than the printer state's `timestamp
    // ?: now`, because only selected fields of the partial results are copied.
    return Message.Current(
        logs = listOf(),
        temps = temperatures.temps,
        tempLabels = temperatures.tempLabels,
        tempMaxs = temperatures.tempMaxs,
        tempEditables = temperatures.tempEditables,
        state = printerState.state,
        progress = printerState.progress,
        job = printerState.job,
        tuneState = tuneState.tuneState,
        realTimeStats = realtimeStats.realTimeStats,
        serverTime = now,
    )
}

/**
 * Derives the flags and display text from `printInfo.status`, then adds progress only while the
 * printing flag is set, plus a job built from `activeFile`.
 */
private fun CentauriStatus.mapPrinterState(now: Instant, activeFile: FileObject.File?) = try {
    val printInfo = status.printInfo
    // Map the printer's status code to flags and a display text
    val (flags, text) = when (status.printInfo?.status) {
        // A null `printInfo` or status matches no branch and falls into `else`, which gives error
        // flags and the text "Unknown state".
        0,
        8,
        9,
        14 -> PrinterState.Flags(operational = true, ready = true) to "Idle"
        5 -> PrinterState.Flags(operational = true, printing = true, pausing = true, ready = true) to "Pausing..."
        6 -> PrinterState.Flags(operational = true, printing = true, paused = true, ready = true) to "Paused"
        7 -> PrinterState.Flags(operational = true, printing = true, cancelling = true, ready = true) to "Cancelling..."
        1 -> {
            // `inHoming` is true only when the first element of `currentStatus` is 1, and it is
            // passed as the third positional argument to `Flags`.
            val inHoming = (status.currentStatus?.getOrNull(0) == 1)
            PrinterState.Flags(true, false, inHoming, false, false, false, false, true, false, false, false, true) to "Homing..."
        }
        0,
        1,
        16,
        15,
        18,
        19,
        20,
        21 -> PrinterState.Flags(true, false, true, false, false, false, false, true, false, false, false, true) to "Starting..."
        13 -> PrinterState.Flags(operational = true, printing = true, ready = true) to "Printing"
        else -> {
            // The log call creates a throwable so that unknown codes show up with a stack trace,
            // but nothing is thrown, so mapping still continues.
            Napier.e(tag = logTag, message = "Unknown state: ${status.printInfo?.status}", throwable = IllegalStateException("Unknown state: ${status.printInfo?.status}"))
            PrinterState.Flags(operational = false, error = true) to "Unknown state"
        }
    }

    // Get tool head position
    val toolheadPosition = status.currentCoord?.split(",")?.map { it.toFloatOrNull() }.orEmpty()

    // `currentCoord` is split on commas, so "10.5,20,3" gives [10.5, 20.0, 3.0]. Entries that are
    // missing or cannot be parsed fall back to 0f in the layer file position.
    Message.Current(
        state = PrinterState.State(
            text = text,
            flags = flags
        ),
        progress = if (flags.isPrinting() && printInfo != null) {
            // `printTimeLeft` is `totalTicks - currentTicks`, rounded, and only when the total is
            // above zero and the result is not negative. For example, total 3600.0 and current
            // 1000 give 2600. A zero total or a current value past the total gives null.
            ProgressInformation(
                completion = printInfo.progress?.toFloat(),
                printTime = printInfo.currentTicks?.toLong(),
                printTimeLeft = printInfo.totalTicks?.takeIf { it > 0 }?.let { printInfo.currentTicks?.let { current -> (it - current).takeIf { it >= 0 }?.roundToLong() } },
                filepos = ProgressInformation.FilePos.Layers(
                    currentLayer = printInfo.currentLayer ?: 0,
                    toolhead = ProgressInformation.FilePos.Layers.ToolheadPosition(
                        x = toolheadPosition.getOrNull(0) ?: 0f,
                        y = toolheadPosition.getOrNull(1) ?: 0f,
                        z = toolheadPosition.getOrNull(2) ?: 0f,
                    ),
                ),
                currentLayer = printInfo.currentLayer,
                totalLayer = printInfo.totalLayer,
            )
        } else {
            null
        },
        job = activeFile?.let {
            // The job carries only the file, and it is null whenever no active file is supplied.
            JobInformation(
                file = it
            )
        },
        serverTime = timestamp ?: now,
    )
} catch (e: Exception) {
    // Returning a bare `Message.Current` means `map` reads null state, progress and job for this
    // section.
    Napier.e(tag = logTag, throwable = e, message = "Failed to map printer state")
    Message.Current(serverTime = now)
}

/**
 * Adds a component only when its actual temperature is present, under fixed keys that the labels,
 * editables and maxima below look up.
 */
private fun CentauriStatus.mapTemperatures(now: Instant) = try {
    val bedKey = "centauri_bed"
    val nozzleKey = "centauri_nozzle"
    val chamberKey = "centauri_chamber"
    val temps = mutableMapOf<String, ComponentTemperature>()
    status.tempOfNozzle?.let { temps[nozzleKey] = ComponentTemperature(actual = it.toFloat(), target = status.tempTargetNozzle?.toFloat()) }
    status.tempOfHotbed?.let { temps[bedKey] = ComponentTemperature(actual = it.toFloat(), target = status.tempTargetHotbed?.toFloat()) }
    // A chamber target of 0 is treated as no target and becomes null, while nozzle and bed targets
    // pass through unchanged.
    status.tempOfBox?.let { temps[chamberKey] = ComponentTemperature(actual = it.toFloat(), target = status.tempTargetBox?.takeIf { i -> i != 0 }?.toFloat()) }

    // Only the nozzle and bed are listed as editable, and only if they were present, so the
    // chamber is shown but not editable.
    Message.Current(
        temps = listOf(
            HistoricTemperatureData(
                time = now.toEpochMilliseconds(),
                components = temps,
            )
        ),
        tempLabels = temps.keys.associateWith {
            // Known keys get localized labels, and any other key would be labelled with itself.
            when (it) {
                nozzleKey -> getString("general___hotend")
                bedKey -> getString("general___bed")
                chamberKey -> getString("general___chamber")
                else -> it
            }
        },
        tempEditables = listOfNotNull(
            nozzleKey.takeIf { key -> key in temps },
            bedKey.takeIf { key -> key in temps }
        ),
        tempMaxs = temps.keys.associateWith {
            // Maxima are 110 for the bed and 60 for the chamber, and every other key, which here
            // is only the nozzle, gets 300.
            when (it) {
                bedKey -> 110f
                chamberKey -> 60f
                else -> 300f
            }
        },
        serverTime = now
    )
} catch (e: Exception) {
    Napier.e(tag = logTag, throwable = e, message = "Failed to map temperatures")
    Message.Current(serverTime = now)
}

/**
 * Each fan is included only when its speed is reported, so an absent `currentFanSpeed` gives an
 * empty fan list.
 */
private fun CentauriStatus.mapTuneState(now: Instant) = try {
    // The feed rate is the reported speed percentage, offered as four fixed presets: 50, 100, 130
    // and 160.
    Message.Current(
        tuneState = TuneState(
            fans = listOfNotNull(
                status.currentFanSpeed?.modelFan?.let {
                    TuneState.Fan(
                        component = "centauri_model_fan",
                        label = getString("general___part_fan"),
                        speed = it.toFloat(),
                        isPartCoolingFan = true
                    )
                },
                status.currentFanSpeed?.auxiliaryFan?.let {
                    TuneState.Fan(
                        component = "centauri_aux_fan",
                        label = getString("general___aux_fan"),
                        speed = it.toFloat(),
                        isPartCoolingFan = false
                    )
                },
                status.currentFanSpeed?.boxFan?.let {
                    TuneState.Fan(
                        component = "centauri_box_fan",
                        label = getString("general___chamber_fan"),
                        speed = it.toFloat(),
                        isPartCoolingFan = false
                    )
                }
            ),
            print = TuneState.Print(
                feedRate = status.printInfo?.printSpeedPct?.toFloat(),
                feedRateInput = TuneState.Print.FeedRateInput.Specific(
                    options = listOf(
                        getString("tune_print___feed_rate___silent") to 50f,
                        getString("tune_print___feed_rate___balanced") to 100f,
                        getString("tune_print___feed_rate___sport") to 130f,
                        getString("tune_print___feed_rate___ludicrous") to 160f,
                    )
                )
            ),
            offsets = TuneState.Offsets(
                z = status.zOffset?.toFloat()
            )
        ),
        serverTime = now
    )
} catch (e: Exception) {
    Napier.e(tag = logTag, throwable = e, message = "Failed to map tune state")
    Message.Current(serverTime = now)
}

/**
 * Each axis coordinate is reported only while its motor status equals 1, and is otherwise null
 * even if `currentCoord` has a value.
 */
private fun CentauriStatus.mapRealtimeStats(now: Instant) = try {
    // Get tool head position
    val toolheadPosition = status.currentCoord?.split(",")?.map { it.toFloatOrNull() }.orEmpty()
    val xActive = attributes.devicesStatus?.xMotorStatus == 1
    val yActive = attributes.devicesStatus?.yMotorStatus == 1
    val zActive = attributes.devicesStatus?.zMotorStatus == 1
    // XY counts as homed only when both the X and Y motors report 1, while Z homing depends on the
    // Z motor alone.
    val positionKnown = xActive && yActive

    Message.Current(
        realTimeStats = Message.Current.RealTimeStats(
            toolhead = Message.Current.RealTimeStats.Toolhead(
                homedXY = positionKnown,
                homedZ = zActive,
                x = toolheadPosition.getOrNull(0)?.takeIf { xActive },
                y = toolheadPosition.getOrNull(1)?.takeIf { yActive },
                z = toolheadPosition.getOrNull(2)?.takeIf { zActive },
                vX = null,
                vY = null
            )
        ),
        serverTime = now
    )
} catch (e: Exception) {
    // On failure, `realTimeStats` is null in the final message.
    Napier.e(tag = logTag, throwable = e, message = "Failed to map realtime stats")
    Message.Current(serverTime = now)
}
