/*
 * Converts one Bambu status snapshot into a single Message.Current. The public map extension calls
 * five private mappers: printer state with job and progress, temperatures, tune state, real-time
 * stats, and the AMS/MMU status. Four of them return a partial Message.Current, and the MMU mapper
 * returns a nullable MmuStatus. Each mapper wraps its work in its own try/catch, logs failures
 * through Napier and falls back to a bare message or null, so one malformed field does not block
 * the others. map then copies only the relevant fields from each partial into the combined
 * message.
 */
package de.norlevo.octoapp.engine.bambu.mappers

import de.norlevo.octoapp.engine.bambu.dto.framework.BambuStatus
import de.norlevo.octoapp.engine.bambu.models.BambuPrinterModel
import de.norlevo.octoapp.engine.models.event.HistoricTemperatureData
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation
import de.norlevo.octoapp.engine.models.printer.ComponentTemperature
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.models.tune.TuneState
import de.norlevo.octoapp.sharedcommon.utils.HexColor
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlin.math.round
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * Tag passed to every Napier error log in this file.
 */
private const val logTag = "BambuStatusMapper"

/**
 * Each partial carries serverTime = Instant.DISTANT_PAST only because the constructor needs a
 * value. The combined message uses the status's own serverTime, or now when that is null, and
 * always sets localTime to now. Passing now explicitly keeps elapsed print time and temperature
 * history stamps consistent within one call.
 */
internal fun BambuStatus.map(
    model: BambuPrinterModel,
    activeFile: FileObject.File? = null,
    activeFileUnavailableOnFtp: Boolean = false,
    now: Instant = Clock.System.now(),
): Message.Current {
    val printerState = mapPrinterState(activeFile, activeFileUnavailableOnFtp, now)
    val temperatures = mapTemperatures(model, now)
    val tuneState = mapTuneState(model)
    val realTimeStats = mapRealTimeStats()

    return Message.Current(
        state = printerState.state,
        job = printerState.job,
        progress = printerState.progress,
        temps = temperatures.temps,
        serverTime = serverTime ?: now,
        tempLabels = temperatures.tempLabels,
        tuneState = tuneState.tuneState,
        tempMaxs = temperatures.tempMaxs,
        isHistoryMessage = false,
        logs = emptyList(),
        tempEditables = temperatures.tempEditables,
        localTime = now,
        mmu = mapMmuStatus(),
        realTimeStats = realTimeStats.realTimeStats
    )
}

/**
 * Returns null when there is no AMS list, when the list is empty, or when mapping throws.
 * Otherwise it returns one MmuUnit per AMS entry and one MmuSlot per tray.
 */
private fun BambuStatus.mapMmuStatus() = try {
    ams?.ams
        ?.takeIf { it.isNotEmpty() }
        ?.let { amsUnits ->
            val trayNowRaw = ams.trayNow?.toIntOrNull()
            // A trayNow of 255 is treated as no active tray, so the active unit, the active slot
            // and every Active status stay null or unused.
            val trayNow = trayNowRaw?.takeIf { it != 255 }
            // Assumes four trays per unit. For example, trayNow 6 gives unit 6 / 4 = 1 and slot 6
            // % 4 = 2.
            val activeUnit = trayNow?.let { it / 4 }
            val activeSlot = trayNow?.let { it % 4 }

            Message.Current.MmuStatus(
                action = Message.Current.MmuAction.Idle,
                pauseReason = null,
                activeUnitIndex = activeUnit,
                activeSlotIndex = activeSlot,
                units = amsUnits.mapIndexed { unitIndex, ams ->
                    val amsId = ams.id?.toIntOrNull() ?: unitIndex
                    Message.Current.MmuUnit(
                        index = amsId,
                        slots = ams.tray?.map { tray ->
                            val trayId = tray.id?.toIntOrNull() ?: 0
                            // Rebuilds the same unit*4+slot numbering as trayNow. AMS id 1 with
                            // tray id 2 gives 6, which matches trayNow 6 and marks the slot
                            // Active. A missing tray id counts as 0.
                            val globalSlotIndex = amsId * 4 + trayId
                            // A tray missing either its UUID or its type is Empty. Empty takes
                            // precedence over Active in the status when below.
                            val isEmpty = tray.trayUuid.isNullOrBlank() || tray.trayType.isNullOrBlank()
                            val trayType = tray.trayType?.takeIf { it.isNotBlank() }
                            val trayColor = tray.trayColor?.takeIf { it.isNotBlank() }?.let { HexColor(it) }
                            val displayName = tray.trayIdName?.takeIf { it.isNotBlank() }

                            Message.Current.MmuSlot(
                                index = trayId,
                                status = when {
                                    isEmpty -> Message.Current.MmuSlotStatus.Empty
                                    trayNow != null && globalSlotIndex == trayNow -> Message.Current.MmuSlotStatus.Active
                                    else -> Message.Current.MmuSlotStatus.Available
                                },
                                trayType = trayType,
                                trayColor = trayColor,
                                displayName = displayName
                            )
                        } ?: emptyList()
                    )
                }
            )
        }
} catch (e: Exception) {
    // Any exception drops the whole MMU status rather than returning partial units.
    Napier.e("Failed to map MMU status", e, logTag)
    null
}

/**
 * Maps gcodeState to a display state. FAILED and FINISH both map to Ready, and PREPARE counts as
 * printing. Any other value, including null, produces a non-operational state whose text includes
 * the raw value.
 */
private fun BambuStatus.mapPrinterState(
    activeFile: FileObject.File?,
    activeFileUnavailableOnFtp: Boolean,
    now: Instant,
) = try {
    val state = when (gcodeState) {
        "RUNNING", "PREPARE" -> PrinterState.State(
            text = "Printing",
            flags = PrinterState.Flags(
                operational = true,
                printing = true,
            )
        )

        "IDLE", "FAILED", "FINISH" -> PrinterState.State(
            text = "Ready",
            flags = PrinterState.Flags(
                operational = true,
                ready = true
            )
        )

        "PAUSE" -> PrinterState.State(
            text = "Paused",
            flags = PrinterState.Flags(
                operational = true,
                paused = true,
                printing = true,
            )
        )

        else -> PrinterState.State(
            text = "Bambu Lab printer in unknown state $gcodeState",
            flags = PrinterState.Flags(
                operational = false,
                ready = false
            )
        )
    }

    // Progress is built only for printing states, otherwise it is null. The remaining time arrives
    // in minutes and is converted to seconds, so 5 becomes 300.
    val progress = if (state.flags.isPrinting()) {
        ProgressInformation(
            completion = mcPercent?.toFloat(),
            filepos = mcPrintLineNumber?.let {
                // Line 0 is sometimes reported, correct to NULL
                (it.takeIf { it != 0 || gcodeState !in listOf("PAUSE", "RUNNING") }?.let(ProgressInformation.FilePos::Lines))
            } ?: layerNum?.let {
                ProgressInformation.FilePos.Layers(it + 1)
            },
            printTime = gcodeStartTime?.let {
                // The elapsed time is the reference time minus the epoch-second start time. For
                // example, a serverTime at epoch second 1000 and a start time of 400 give 600
                // seconds. A conversion failure is logged and leaves printTime null.
                try {
                    (serverTime ?: now).minus(Instant.fromEpochSeconds(it.toLong())).inWholeSeconds
                } catch (e: Exception) {
                    Napier.e("Failed to calculate print time", e, logTag)
                    null
                }
            },
            printTimeLeft = mcRemainingTime?.toDuration(DurationUnit.MINUTES)?.inWholeSeconds,
            currentLayer = layerNum,
            totalLayer = totalLayerNum
        )
    } else {
        null
    }

    // A job exists whenever gcodeFile is non-null, even without an activeFile, in which case the
    // file reference is null. The display name prefers a non-blank subtaskName and strips .3mf
    // before .gcode, so "part.gcode.3mf" becomes "part". The cache message and help link are set
    // only when the file could not be found over FTP.
    val job = gcodeFile?.let { _ ->
        JobInformation(
            activeFile?.let { active ->
                BambuJobFileReference(
                    display = (subtaskName?.takeIf { it.isNotBlank() } ?: active.display)
                        .removeSuffix(".3mf")
                        .removeSuffix(".gcode"),
                    date = active.date,
                    size = active.size,
                    path = active.path,
                    gcodePath = active.gcodePath
                )
            },
            message = if (activeFileUnavailableOnFtp) getString("gcode_preview___file_in_bambu_cache") else null,
            learnMoreLink = if (activeFileUnavailableOnFtp) "https://app.vendor.example/help/item?id=bambu_file_cache" else null,
        )
    }

    // Only state, job and progress are read from this partial by map.
    Message.Current(state = state, job = job, progress = progress, serverTime = Instant.DISTANT_PAST)
} catch (e: Exception) {
    Napier.e("Failed to map printer state", e, logTag)
    Message.Current(serverTime = Instant.DISTANT_PAST)
}

/**
 * Converts the raw fan value to a percentage rounded to the nearest 10 and clamped to 0..100. For
 * example, "7" gives 7/14*100 = 50, which stays 50. "15" gives about 107.1, which rounds to 110
 * and is clamped to 100. Non-numeric input yields null.
 */
private fun String.asSpeed() = this.toFloatOrNull()?.let { f ->
    // 100% is 14, round to nearest 10 %
    round(f / 14f * 100f / 10) * 10f
}?.coerceIn(0f, 100f)

/**
 * The part cooling fan is always listed. The aux and chamber fans are added only when the model
 * reports them, and filterNotNull removes the skipped entries.
 */
private fun BambuStatus.mapTuneState(model: BambuPrinterModel) = try {
    val fans = listOf(
        TuneState.Fan(
            component = "fan",
            label = getString("general___part_fan"),
            speed = coolingFanSpeed?.asSpeed(),
            isPartCoolingFan = true,
        ),
        if (model.hasAuxFan) TuneState.Fan(
            component = "auxFan",
            label = getString("general___aux_fan"),
            speed = bigFan1Speed?.asSpeed(),
            isPartCoolingFan = false,
        ) else null,
        if (model.hasChamberFan) TuneState.Fan(
            component = "chamberFan",
            label = getString("general___chamber_fan"),
            speed = bigFan2Speed?.asSpeed(),
            isPartCoolingFan = false,
        ) else null
    ).filterNotNull()

    // spdMag becomes the current feed rate, and the UI offers only the four fixed preset values
    // paired with their localized labels.
    val mag = spdMag?.toFloat()
    Message.Current(
        tuneState = TuneState(
            false,
            false,
            false,
            print = TuneState.Print(
                feedRate = mag,
                hasFlowRateControl = false,
                feedRateInput = TuneState.Print.FeedRateInput.Specific(
                    options = listOf(
                        getString("tune_print___feed_rate___silent") to 50f,
                        getString("tune_print___feed_rate___balanced") to 100f,
                        getString("tune_print___feed_rate___sport") to 124f,
                        getString("tune_print___feed_rate___ludicrous") to 166f,
                    )
                )
            ),
            fans = fans
        ),
        serverTime = Instant.DISTANT_PAST
    )
} catch (e: Exception) {
    Napier.e("Failed to map tune state", e, logTag)
    Message.Current(serverTime = Instant.DISTANT_PAST)
}

private fun BambuStatus.mapRealTimeStats() = try {
    // A null homeFlag yields h = 0 after the xor, so every toolhead and stepper flag below is
    // false. The x and y steppers require h >= 2, and z requires h >= 4.
    val h = (homeFlag ?: 847005072) xor 847005072
    Message.Current(
        realTimeStats = Message.Current.RealTimeStats(
            toolhead = Message.Current.RealTimeStats.Toolhead(
                h >= 2,
                h >= 4,
                null,
                null,
                null,
                null,
                null,
            ),
            steppers = Message.Current.RealTimeStats.Steppers(
                enabledAxes = mapOf(
                    "stepper x" to (h >= 2),
                    "stepper y" to (h >= 2),
                    "stepper z" to (h >= 4),
                )
            )
        ),
        serverTime = Instant.DISTANT_PAST
    )
} catch (e: Exception) {
    Napier.e("Failed to map real time stats", e, logTag)
    Message.Current(serverTime = Instant.DISTANT_PAST)
}

/**
 * Collects one reading per component into allTemps. Extruder info is written after the single
 * nozzle reading, so an extruder with id 0 overwrites that tool0 entry. The packed extruder value
 * 14418135 (220 shl 16 or 215) yields actual 215 and target 220. A chamber reading of exactly 5.0
 * is skipped.
 */
private fun BambuStatus.mapTemperatures(model: BambuPrinterModel, now: Instant) = try {
    val allTemps = mutableMapOf<String, ComponentTemperature>()

    // Add tool0 (extruder)
    nozzleTemper?.let { temp ->
        allTemps["tool0"] = ComponentTemperature(
            actual = temp.toFloat(),
            target = nozzleTargetTemper?.toFloat(),
        )
    }

    // Add extruders (if available), actual temperature in the lower 16 bits, target in the bits above
    (device?.extruder ?: extruder)?.info?.takeIf { it.isNotEmpty() }?.forEach { info ->
        allTemps["tool${info.id}"] = ComponentTemperature(
            actual = (info.temp and 0xffffL).toFloat(),
            target = (info.temp shr 16).toFloat(),
        )
    }

    // Add bed
    bedTemper?.let { temp ->
        allTemps["bed"] = ComponentTemperature(
            actual = temp.toFloat(),
            target = bedTargetTemper?.toFloat(),
        )
    }

    // Add chamber (if available)
    chamberTemper?.takeIf { it != 5.0 }?.let { temp ->
        allTemps["chamber"] = ComponentTemperature(
            actual = temp.toFloat(),
            target = null,
        )
    }

    // Add AMS sensors (if available)
    ams?.ams?.forEachIndexed { index, ams ->
        val key = "ams$index"
        // AMS keys use the list position, not the AMS id. Temperatures of 0 or below become null.
        // Without a raw humidity, the level maps to (6 - level) * 12, clamped to 0..60, so level 1
        // gives 60 and level 7 gives 0.
        allTemps[key] = ComponentTemperature(
            actual = ams.temp?.takeIf { t -> t > 0 },
            target = null,
            offset = ams.humidityRaw ?: ams.humidity?.let {
                ((6 - it) * 12f).coerceIn(0f, 60f)
            }
        )
    }

    // Build temperature history
    val history = listOf<HistoricTemperatureData>(
        HistoricTemperatureData(
            now.toEpochMilliseconds(),
            allTemps
        )
    )

    // Build labels for each component
    val labels = mutableMapOf<String, String>()
    // Tools are counted from the collected keys, so labelling depends on how many tool entries
    // were actually reported.
    val toolCount = allTemps.count { it.key.startsWith("tool") }

    allTemps.forEach { (key, _) ->
        labels[key] = when {
            // With exactly one tool it is labelled hotend. With several tools, tool0 gets
            // hotend_2, tool1 gets hotend, and toolN for N >= 2 gets hotend_(N+1). A key whose
            // suffix is not numeric is treated as index 0.
            key.startsWith("tool") -> {
                val index = key.removePrefix("tool").toIntOrNull() ?: 0
                when {
                    toolCount == 1 -> getString("general___hotend")
                    index == 0 -> getString("general___hotend_2")
                    index == 1 -> getString("general___hotend")

                    else -> getString("general___hotend_${index + 1}")
                }
            }

            key == "bed" -> getString("general___bed")
            key == "chamber" -> getString("general___chamber")
            // AMS labels reuse the positional suffix, so "ams0" becomes "AMS 0".
            key.startsWith("ams") -> "AMS ${key.substring(3)}"
            else -> key
        }
    }

    // Build max temps
    val maxTemps = allTemps.mapValues { (id, _) ->
        when {
            // Fixed upper limits per component type, independent of the printer model.
            id.startsWith("tool") -> 300f
            id == "bed" -> 120f
            id == "chamber" -> 80f
            id.startsWith("ams") -> 50f
            else -> 300f
        }
    }

    // Build editable list
    val editable = allTemps.keys
        .filter { it.startsWith("tool") }
        .sorted() + listOf("bed").filter { allTemps.containsKey(it) }

    // Only tools, sorted as strings (so "tool10" comes before "tool2"), and the bed are editable.
    // Chamber and AMS entries never are. The history holds a single sample timestamped at now.
    Message.Current(
        temps = history,
        tempLabels = labels,
        tempMaxs = maxTemps,
        tempEditables = editable,
        serverTime = Instant.DISTANT_PAST
    )
} catch (e: Exception) {
    // On failure, temps, labels, maxima and editables all fall back to whatever a bare
    // Message.Current holds.
    Napier.e("Failed to map temperatures", e, logTag)
    Message.Current(serverTime = Instant.DISTANT_PAST)
}
