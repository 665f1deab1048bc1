/*
 * Converts one Centauri2Status snapshot into a single Message.Current. The public map runs four
 * private mappers (printer state, temperatures, tune state, realtime stats), each building a
 * partial Message.Current against the same timestamp. It then copies selected fields from those
 * partials into one result, and adds the MMU status, which is mapped directly. Each private mapper
 * catches its own exceptions, logs them through Napier and returns a message carrying only
 * serverTime. A failure in one section therefore leaves the other sections intact.
 */
package de.norlevo.octoapp.engine.centauri2.mappers

import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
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
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Shared Napier tag used by every catch block in this file, so all mapping failures are logged
 * under one tag.
 */
private const val logTag = "Centauri2StatusMapper"

/**
 * Maps Centauri Carbon 2 Status to OctoApp's Message.Current format.
 */
fun Centauri2Status.map(
    now: Instant = Clock.System.now(),
    activeFile: FileObject.File? = null,
): Message.Current {

    // All mappers receive the same now, so every partial result and the merged message carry an
    // identical timestamp; only the printer-state mapper uses activeFile.
    val printerState = this.mapPrinterState(now, activeFile)
    val temps = this.mapTemperatures(now)
    val tuneState = this.mapTuneState(now)
    val realTimeStats = this.mapRealtimeStats(now)

    // Fields are copied one by one from the partial results, so a section whose mapper failed
    // contributes whatever defaults its fallback Message.Current holds; serverTime and localTime
    // are both set to now.
    return Message.Current(
        emptyList(),
        temps = temps.temps,
        tempLabels = temps.tempLabels,
        tempMaxs = temps.tempMaxs,
        tempEditables = temps.tempEditables,
        state = printerState.state,
        progress = printerState.progress,
        job = printerState.job,
        serverTime = now,
        localTime = now,
        tuneState = tuneState.tuneState,
        realTimeStats = realTimeStats.realTimeStats,
        mmu = mapMmuStatus(),
    )
}

/**
 * Maps MMU (Multi-Material Unit) status from Carbon 2
 * Canvas = MMU unit, Tray/Slot = filament slot
 */
private fun Centauri2Status.mapMmuStatus(): Message.Current.MmuStatus? {
    // Any exception thrown while mapping the MMU yields null for the whole status rather than a
    // partially filled one.
    return try {
        // Without canvasInfo there is no MMU status at all (null), which differs from a status
        // whose unit list is empty.
        val canvas = runtimeState.canvasInfo ?: return null

        // A null canvasList, or a null trayList inside a canvas, becomes an empty list, so a
        // status can exist with zero units or a unit with zero slots.
        val units = canvas.canvasList?.map { canvasDto ->
            val slots = canvasDto.trayList?.map { trayDto ->
                val color = trayDto.filamentColor?.takeIf { it.isNotBlank() }?.let {
                    HexColor(it)
                }

                // A missing trayId falls back to index 0, so several trays without an id all
                // report index 0; displayName prefers a non-blank filamentName, then a non-blank
                // brand, else null.
                Message.Current.MmuSlot(
                    index = trayDto.trayId ?: 0,
                    trayType = trayDto.filamentType?.takeIf { it.isNotBlank() },
                    trayColor = color,
                    displayName = trayDto.filamentName?.takeIf { it.isNotBlank() }
                        ?: trayDto.brand?.takeIf { it.isNotBlank() },
                    status = when {
                        // Checks run in priority order: a tray that is both active and loaded
                        // reports Active, and one that is loaded and empty reports Available.
                        trayDto.isActive -> Message.Current.MmuSlotStatus.Active
                        trayDto.isLoaded -> Message.Current.MmuSlotStatus.Available
                        trayDto.isEmpty -> Message.Current.MmuSlotStatus.Empty
                        else -> Message.Current.MmuSlotStatus.Unknown
                    },
                )
            } ?: emptyList()

            // A missing canvasId likewise becomes index 0; isConnected is passed through
            // unchanged.
            Message.Current.MmuUnit(
                index = canvasDto.canvasId ?: 0,
                slots = slots,
                isConnected = canvasDto.isConnected,
            )
        } ?: emptyList()

        // The active unit and slot come straight from canvasInfo, enabled mirrors autoRefill, and
        // action is always Idle because the snapshot is not used to derive it.
        Message.Current.MmuStatus(
            units = units,
            activeUnitIndex = canvas.activeCanvasId,
            activeSlotIndex = canvas.activeTrayId,
            enabled = canvas.autoRefill,
            action = Message.Current.MmuAction.Idle,  // Default to idle
        )
    } catch (e: Exception) {
        Napier.e("Failed to map MMU status", e, tag = logTag)
        null
    }
}

/**
 * Maps machine_status.status and sub_status to OctoApp PrinterState
 */
private fun Centauri2Status.mapPrinterState(
    now: Instant,
    activeFile: FileObject.File?,
): Message.Current {
    // On any exception the fallback message carries only serverTime, so the merged result gets
    // that message's default state, progress and job.
    return try {
        val machineStatus = runtimeState.machineStatus
        val printStats = runtimeState.printStatus

        // Determine state and flags based on Carbon 2 status and sub_status
        val (stateText, flags) = when (machineStatus?.status) {
            // Every sub-status handled in this branch, including the else case, sets printing =
            // true, so progress is built for all of them whenever printStats is present.
            2 -> { // Busy - depends on sub_status
                when (machineStatus?.subStatus) {
                    2501 -> { // Pausing
                        "Pausing..." to PrinterState.Flags(
                            operational = true, printing = true,
                            pausing = true, ready = true,
                        )
                    }
                    // Both listed sub-statuses produce the same Paused text and flags, with
                    // printing still true alongside paused.
                    2502, 2505 -> { // Paused
                        "Paused" to PrinterState.Flags(
                            operational = true, paused = true, printing = true,
                            ready = true,
                        )
                    }
                    2503 -> { // Cancelling in progress
                        "Cancelling..." to PrinterState.Flags(
                            operational = true, printing = true,
                            cancelling = true, ready = true,
                        )
                    }
                    2401 -> { // Resuming
                        "Resuming..." to PrinterState.Flags(
                            operational = true, printing = true,
                            ready = true, resuming = true,
                        )
                    }
                    1045, 1096 -> { // Heating
                        "Heating..." to PrinterState.Flags(
                            operational = true, printing = true,
                            ready = true,
                        )
                    }
                    2801 -> { // Homing
                        "Homing..." to PrinterState.Flags(
                            operational = true, printing = true,
                            ready = true,
                        )
                    }
                    2901 -> { // Leveling
                        "Leveling..." to PrinterState.Flags(
                            operational = true, printing = true,
                            ready = true,
                        )
                    }
                    else -> { // Default to printing state
                        "Printing" to PrinterState.Flags(
                            operational = true, printing = true,
                            ready = true,
                        )
                    }
                }
            }
            // Outside status 2 printing is false, so progress stays null; these two statuses also
            // set ioBusy, which the other non-busy states do not.
            5, 10 -> { // Homing
                "Homing..." to PrinterState.Flags(
                    operational = true, ready = true,
                    ioBusy = true,
                )
            }
            // Unlisted statuses, including a null machineStatus, fall through to the Idle branch
            // below with only operational and ready set.
            11 -> { // Transferring
                "Transferring..." to PrinterState.Flags(
                    operational = true, ready = true,
                )
            }
            else -> { // Idle
                "Idle" to PrinterState.Flags(
                    operational = true, ready = true,
                )
            }
        }

        val state = PrinterState.State(
            text = stateText,
            flags = flags
        )

        // Map progress information
        val progress = if (flags.printing && printStats != null) {
            // Prefers the print-status value and falls back to the machine-status value; the
            // number is passed to completion unscaled, only converted to Float.
            val progressPercent = printStats.printProgress ?: machineStatus?.printProgress

            ProgressInformation(
                completion = progressPercent?.toFloat(),
                filepos = ProgressInformation.FilePos.Layers(
                    currentLayer = printStats.currentLayer ?: 0,
                    toolhead = runtimeState.gcodeMoveInf?.let {
                        // Missing coordinates become 0f, and a missing gcodeMoveInf yields a
                        // toolhead at the origin rather than a null position.
                        ProgressInformation.FilePos.Layers.ToolheadPosition(
                            x = it.x ?: 0f,
                            y = it.y ?: 0f,
                            z = it.z ?: 0f,
                        )
                    } ?: ProgressInformation.FilePos.Layers.ToolheadPosition(0f, 0f, 0f),
                ),
                printTime = printStats.printDuration,
                printTimeLeft = printStats.remainingTime,
                currentLayer = printStats.currentLayer,
                totalLayer = printStats.totalLayer,
            )
        } else {
            null
        }

        // Map job information
        val job = activeFile?.let {
            // Job information exists only when the caller supplied activeFile; nothing in the
            // status itself is used to identify the file.
            JobInformation(
                file = it,
            )
        }

        // Map toolhead position
        val toolhead = Message.Current.RealTimeStats.Toolhead(
            homedXY = runtimeState.toolhead?.homedAxes?.contains("xy"),
            homedZ = runtimeState.toolhead?.homedAxes?.contains("z"),
            x = runtimeState.gcodeMoveInf?.x ?: 0f,
            y = runtimeState.gcodeMoveInf?.y ?: 0f,
            z = runtimeState.gcodeMoveInf?.z ?: 0f,
            // Speeds are reported in mm/min, convert to mm/s for OctoApp
            vX = runtimeState.gcodeMoveInf?.speed?.div(60),
            vY = runtimeState.gcodeMoveInf?.maxSpeed?.div(60),
        )

        // The speed conversion above divides by 60, e.g. a reported 6000 mm/min becomes vX = 100
        // mm/s; vY is derived from maxSpeed rather than a Y-axis speed.
        Message.Current(
            state = state,
            progress = progress,
            job = job,
            serverTime = now,
            realTimeStats = Message.Current.RealTimeStats(
                toolhead = toolhead,
            ),
        )
    } catch (e: Exception) {
        Napier.e("Failed to map printer state", e, tag = logTag)
        // Return minimal state on error
        Message.Current(
            serverTime = now,
        )
    }
}

/**
 * Maps extruder, heater_bed and chamber temperatures to OctoApp format
 */
private fun Centauri2Status.mapTemperatures(now: Instant): Message.Current {
    // Sensors absent from runtimeState are simply left out of the map, so labels, maxima and
    // editable keys below only cover sensors that reported data.
    return try {
        val temps = mutableMapOf<String, ComponentTemperature>()

        // Map extruder temperature
        runtimeState.extruder?.let { extruder ->
            temps["carbon2_nozzle"] = ComponentTemperature(
                actual = extruder.currentTemp?.toFloat() ?: 0f,
                target = extruder.targetTemp?.toFloat(),
            )
        }

        // Map heater_bed temperature
        runtimeState.heaterBed?.let { bed ->
            temps["carbon2_bed"] = ComponentTemperature(
                actual = bed.currentTemp?.toFloat() ?: 0f,
                target = bed.targetTemp?.toFloat(),
            )
        }

        // Map chamber temperature from zTemperatureSensor
        runtimeState.zTemperatureSensor?.let { chamber ->
            temps["carbon2_chamber"] = ComponentTemperature(
                actual = chamber.currentTemp?.toFloat() ?: 0f,
                target = null, // Chamber has no target temperature
            )
        }

        // A single sample stamped with now in epoch milliseconds; components keep insertion order
        // nozzle, bed, chamber because mutableMapOf preserves order.
        val historicTemp = HistoricTemperatureData(
            time = now.toEpochMilliseconds(),
            components = temps,
        )

        // Create labels for temperature display
        val labelMap = temps.mapValues { (key, _) ->
            when (key) {
                "carbon2_nozzle" -> getString("general___hotend")
                "carbon2_bed" -> getString("general___bed")
                "carbon2_chamber" -> getString("general___chamber")
                else -> key
            }
        }

        // Carbon 2 max temperatures: nozzle=300°C, bed=110°C, chamber=60°C
        val maxTemps = temps.mapValues { (key, _) ->
            when (key) {
                "carbon2_bed" -> 110f
                "carbon2_chamber" -> 60f
                else -> 300f  // Nozzle and default
            }
        }

        // Which temperatures can be edited
        val editableTemps = listOfNotNull(
            "carbon2_nozzle".takeIf { temps.containsKey(it) },
            "carbon2_bed".takeIf { temps.containsKey(it) },
        )

        // Labels fall back to the raw key and maxima to 300 for any unknown key; only nozzle and
        // bed can be editable, and only when present, so the chamber is never editable.
        Message.Current(
            temps = listOf(historicTemp),
            tempLabels = labelMap,
            tempMaxs = maxTemps,
            tempEditables = editableTemps,
            serverTime = now,
        )
    } catch (e: Exception) {
        // A failure here drops all temperature fields; the merged message then gets the fallback's
        // default temps, labels, maxima and editables.
        Napier.e("Failed to map temperatures", e, tag = logTag)
        Message.Current(
            serverTime = now,
        )
    }
}

/**
 * Maps tune state (fans, speed)
 */
private fun Centauri2Status.mapTuneState(now: Instant): Message.Current {
    // The raw fan value is scaled from 0–255 to a percentage, e.g. speedInt 128 gives 128 / 255 ×
    // 100 ≈ 50.2; a fan with no speedInt is omitted rather than shown at 0.
    return try {
        // Map fan speeds (Carbon 2 uses 0-255 range, OctoApp uses 0-100)
        val fan = runtimeState.fans?.fan?.speedInt?.let { speedInt ->
            TuneState.Fan(
                component = "carbon2_model_fan",
                label = getString("general___part_fan"),
                speed = speedInt / 255f * 100f,
                isPartCoolingFan = true,
            )
        }

        // Only the part-cooling fan is flagged isPartCoolingFan; the aux and box fans use the same
        // scaling.
        val auxFan = runtimeState.fans?.auxFan?.speedInt?.let { speedInt ->
            TuneState.Fan(
                component = "carbon2_aux_fan",
                label = getString("general___aux_fan"),
                speed = speedInt / 255f * 100f,
                isPartCoolingFan = false,
            )
        }

        val boxFan = runtimeState.fans?.boxFan?.speedInt?.let { speedInt ->
            TuneState.Fan(
                component = "carbon2_box_fan",
                label = getString("general___chamber_fan"),
                speed = speedInt / 255f * 100f,
                isPartCoolingFan = false,
            )
        }

        // Missing fans are dropped, and the remaining ones keep the order part, aux, box.
        val fans = listOfNotNull(fan, auxFan, boxFan)

        // Map gcode_move speed mode (0=50%, 1=100%, 2=130%, 3=160%)
        val feedRate = runtimeState.gcodeMoveInf?.speedMode?.let { mode ->
            when (mode) {
                // Each speed mode maps to one of the four percentages offered in feedRateInput
                // below; any other mode, or a missing speedMode, gives a null feedRate.
                0 -> 50f
                1 -> 100f
                2 -> 130f
                3 -> 160f
                else -> null
            }
        }

        // The offered options use the same percentages as the mode mapping above, so a reported
        // feed rate always matches one selectable option.
        val feedRateInput = TuneState.Print.FeedRateInput.Specific(
            options = listOf(
                getString("tune_print___feed_rate___silent") to 50f,
                getString("tune_print___feed_rate___balanced") to 100f,
                getString("tune_print___feed_rate___sport") to 130f,
                getString("tune_print___feed_rate___ludicrous") to 160f,
            )
        )

        // Flow-rate control is reported as unavailable, offsets carry null, and fans may be an
        // empty list when no fan reported a speed.
        val tuneState = TuneState(
            print = TuneState.Print(
                feedRate = feedRate,
                hasFlowRateControl = false,
                feedRateInput = feedRateInput,
            ),
            offsets = TuneState.Offsets(null),
            fans = fans,
        )

        Message.Current(
            tuneState = tuneState,
            serverTime = now,
        )
    } catch (e: Exception) {
        Napier.e("Failed to map tune state", e, tag = logTag)
        Message.Current(
            serverTime = now,
        )
    }
}

/**
 * Maps real-time toolhead stats
 */
private fun Centauri2Status.mapRealtimeStats(now: Instant): Message.Current {
    // homedAxes is lowercased before the checks, e.g. "XY" gives homedX and homedY true and homedZ
    // false; a missing value becomes an empty string, so no axis counts as homed.
    return try {
        val axes = runtimeState.toolhead?.homedAxes?.lowercase() ?: ""
        val homedX = axes.contains('x')
        val homedY = axes.contains('y')
        val homedZ = axes.contains('z')

        val toolhead = runtimeState.gcodeMoveInf
        // A position is reported only for a homed axis; with "xy" homed, x and y come from
        // gcodeMoveInf while z is null even if the printer reports one, and speeds are always null
        // here.
        val toolheadPos = Message.Current.RealTimeStats.Toolhead(
            homedXY = homedX && homedY,
            homedZ = homedZ,
            x = if (homedX) toolhead?.x else null,
            y = if (homedY) toolhead?.y else null,
            z = if (homedZ) toolhead?.z else null,
            vX = null,
            vY = null,
        )

        // This partial supplies the realTimeStats that the public map copies into the merged
        // message.
        Message.Current(
            serverTime = now,
            realTimeStats = Message.Current.RealTimeStats(
                toolhead = toolheadPos,
            ),
        )
    } catch (e: Exception) {
        // On failure realTimeStats falls back to the default of a serverTime-only message.
        Napier.e("Failed to map realtime stats", e, tag = logTag)
        Message.Current(
            serverTime = now,
        )
    }
}
