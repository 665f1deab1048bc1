/*
 * Converts the OctoPrint data objects from the push connection and the files API into the engine's
 * models, and a file origin back into OctoPrint's form. The message mapper sends each kind to a
 * narrower map extension. The current-state mapper fans out to the temperature, printer state,
 * progress and job mappers. File objects recurse through folder children. Where a value is
 * missing, a fallback fills it in: a name taken from the path, DISTANT_PAST for a date, and the
 * local G-code origin for any origin that is not the SD card.
 */
package de.norlevo.octoapp.engine.octoprint.mappers

import de.norlevo.octoapp.engine.models.event.HistoricTemperatureData
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.job.JobInformation
import de.norlevo.octoapp.engine.models.job.ProgressInformation
import de.norlevo.octoapp.engine.models.printer.ComponentTemperature
import de.norlevo.octoapp.engine.models.printer.PrinterState
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoHistoricTemperatureData
import de.norlevo.octoapp.engine.octoprint.dto.event.OctoMessage
import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileOrigin
import de.norlevo.octoapp.engine.octoprint.dto.files.OctoFileObject
import de.norlevo.octoapp.engine.octoprint.dto.job.OctoJobInformation
import de.norlevo.octoapp.engine.octoprint.dto.job.OctoProgressInformation
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoComponentTemperature
import de.norlevo.octoapp.engine.octoprint.dto.printer.OctoPrinterState
import kotlin.time.Instant

/**
 * Plugin messages are models themselves; messages the app has no model for become
 * [UnmappedMessage]s it ignores.
 */
fun OctoMessage.map(): Message = when (this) {
    is Message -> this
    is OctoMessage.Current -> map()
    is OctoMessage.Connected -> Message.Connected(apiVersion = version, firmwareVersion = displayVersion, settingsHash = configHash)
    is OctoMessage.Event.SettingsUpdated -> Message.Event.SettingsUpdated(configHash)
    is OctoMessage.Event.UpdatedFiles -> Message.Event.UpdatedFiles
    is OctoMessage.Event.FirmwareData -> Message.Event.FirmwareData(firmwareName = firmwareName, hostName = machineType, extruderCount = extruderCount)
    else -> UnmappedMessage(this)
}

/**
 * Holds the OctoMessage unchanged. As a data class, two of these are equal exactly when their
 * wrapped messages are equal.
 */
data class UnmappedMessage(val message: OctoMessage) : Message

/**
 * Logs, server time and the history flag pass through as they are, and only temps, state, progress
 * and job are converted. The history flag lets consumers tell the replay sent after connecting,
 * which the list serializer marks, from live updates.
 */
fun OctoMessage.Current.map() = Message.Current(
    logs = logs,
    temps = temps.map { it.map() },
    state = state.map(),
    progress = progress.map(),
    job = job.map(),
    serverTime = serverTime,
    isHistoryMessage = isHistoryMessage,
)

/**
 * The time becomes epoch milliseconds; a sample 1.5 seconds after the epoch gives 1500. Component
 * keys are kept as they are.
 */
fun OctoHistoricTemperatureData.map() = HistoricTemperatureData(
    time = time.toEpochMilliseconds(),
    components = components.mapValues { it.value.map() },
)

fun OctoComponentTemperature.map() = ComponentTemperature(actual = actual, target = target, offset = offset)

/**
 * Temperature keys such as "tool0" or "bed" carry over unchanged into the model's components.
 */
fun OctoPrinterState.map() = PrinterState(state = state.map(), components = temperature.mapValues { it.value.map() })

fun OctoPrinterState.State.map() = PrinterState.State(
    text = text,
    flags = with(flags) {
        // Each flag is copied by the same name, read from the data object's flags through the with
        // block.
        PrinterState.Flags(
            operational = operational, paused = paused, printing = printing, cancelling = cancelling, pausing = pausing,
            sdReady = sdReady, error = error, ready = ready, finishing = finishing, resuming = resuming, closedOrError = closedOrError,
        )
    }
)

/**
 * A file position is wrapped as a byte count when present; null stays null.
 */
fun OctoProgressInformation.map() = ProgressInformation(
    completion = completion,
    filepos = filepos?.let(ProgressInformation.FilePos::Bytes),
    printTime = printTime,
    printTimeLeft = printTimeLeft,
)

/**
 * A job has a file only when OctoPrint sent a path; without a path the file is null. For the path
 * "a/b.gcode" with no name, the name becomes "b.gcode". The display text falls back to the name,
 * then to the path.
 */
fun OctoJobInformation.map() = JobInformation(
    file = file.path?.let { path ->
        FileObject.File(
            path = path,
            name = file.name ?: path.substringAfterLast("/"),
            origin = file.origin.map(),
            display = file.display ?: file.name ?: path,
            size = file.size,
            date = file.date ?: Instant.DISTANT_PAST,
        )
    }
)

/**
 * Null and every origin other than the SD card map to G-code, so a missing origin counts as a
 * local file.
 */
fun OctoFileOrigin?.map() = when (this) {
    OctoFileOrigin.SdCard -> FileOrigin.SdCard
    else -> FileOrigin.Gcode
}

/**
 * This is the opposite direction, so G-code goes to Local and Local maps back to G-code.
 */
fun FileOrigin.toOcto() = when (this) {
    FileOrigin.SdCard -> OctoFileOrigin.SdCard
    else -> OctoFileOrigin.Local
}

/**
 * Folders convert their children recursively, so one call maps a whole tree. A print history is
 * only built when OctoPrint sent one, and its last print is optional.
 */
fun OctoFileObject.map(): FileObject = when (this) {
    is OctoFileObject.Folder -> FileObject.Folder(
        path = path, name = name, origin = origin.map(), display = display, size = size, children = children.map { it.map() },
    )
    is OctoFileObject.File -> FileObject.File(
        path = path, name = name, origin = origin.map(), display = display, size = size, date = date ?: Instant.DISTANT_PAST,
        type = type, typePath = typePath, hash = hash,
        prints = prints?.let { p ->
            FileObject.PrintHistory(
                failure = p.failure, success = p.success,
                last = p.last?.let { FileObject.PrintHistory.LastPrint(date = it.date, success = it.success) },
            )
        },
    )
}
