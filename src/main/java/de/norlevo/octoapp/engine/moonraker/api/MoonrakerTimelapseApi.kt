/*
 * Maps Moonraker's timelapse settings and the files of the timelapse root to TimelapseStatus.
 * getStatus reads the settings and the file list in two calls. updateConfig and delete change the
 * server, then call getStatus again so callers get fresh state. Download paths keep the root as
 * their first segment. download splits it off before handing the request to
 * MoonrakerFilesApi.download.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.TimelapseApi
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.engine.models.timelapse.TimelapseFile
import de.norlevo.octoapp.engine.models.timelapse.TimelapseStatus
import de.norlevo.octoapp.engine.moonraker.connection.MoonrakerRequestHandler
import de.norlevo.octoapp.engine.moonraker.connection.fetchResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileActionResult
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileReferenceList
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerDeleteFileParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerListFilesParams
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerTimelapseSettingsParams
import io.ktor.utils.io.ByteReadChannel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Moonraker's timelapse component: its settings and the videos in the "timelapse" root.
 */
class MoonrakerTimelapseApi(
    private val filesApi: MoonrakerFilesApi,
    private val requestHandler: MoonrakerRequestHandler,
) : TimelapseApi {

    /**
     * Stored as the first segment of each file's download path.
     */
    private val root = "timelapse"
    /**
     * On is never offered. Timed stands for the hyperlapse mode, and ZChange for any other mode.
     */
    private val availableTypes = listOf(TimelapseConfig.Type.Off, TimelapseConfig.Type.ZChange, TimelapseConfig.Type.Timed)

    override suspend fun getStatus(): TimelapseStatus {
        // Settings are read as raw JSON and picked apart field by field below. postRoll is never
        // filled.
        val settings = requestHandler.fetchResult("machine.timelapse.get_settings", null, JsonObject::class)
        val files = requestHandler.fetchResult("server.files.list", MoonrakerListFilesParams(root = root), MoonrakerFileReferenceList::class)
        // Every listed path, used to find a preview image next to a video.
        val paths = files.mapNotNull { it.path }.toSet()
        return TimelapseStatus(
            config = TimelapseConfig(
                type = when {
                    // A missing, non-boolean or false enabled gives Off. Otherwise mode
                    // "hyperlapse" gives Timed, and any other or missing mode gives ZChange.
                    settings["enabled"]?.jsonPrimitive?.booleanOrNull != true -> TimelapseConfig.Type.Off
                    // A hyperlapse_cycle that is missing or not an integer leaves interval null.
                    settings["mode"]?.jsonPrimitive?.contentOrNull == "hyperlapse" -> TimelapseConfig.Type.Timed
                    else -> TimelapseConfig.Type.ZChange
                },
                availableTypes = availableTypes,
                interval = settings["hyperlapse_cycle"]?.jsonPrimitive?.intOrNull,
            ),
            // Videos only; a frame of the same name is the preview
            files = files.filter { it.path?.substringAfterLast(".")?.lowercase() in listOf("mp4", "mkv", "webm", "avi") }.mapNotNull { file ->
                val path = file.path ?: return@mapNotNull null
                // Example: "print1.mp4" gives name "print1.mp4" and download path
                // "timelapse/print1.mp4", plus thumbnail "timelapse/print1.jpg" if that image is
                // listed. A missing size becomes 0. Newest files come first, and files without a
                // date sort last.
                TimelapseFile(
                    name = path.substringAfterLast("/"),
                    bytes = file.size ?: 0,
                    date = file.modified,
                    downloadPath = "$root/$path",
                    thumbnailDownloadPath = "${path.substringBeforeLast(".")}.jpg".takeIf { it in paths }?.let { "$root/$it" },
                )
            }.sortedByDescending { it.date },
        )
    }

    /**
     * Sends the new settings, then returns the status read back from the server.
     */
    override suspend fun updateConfig(config: TimelapseConfig): TimelapseStatus {
        // Any type other than Timed is sent as layermacro, and Off also clears enabled. interval
        // is sent as the hyperlapse cycle.
        requestHandler.fetchResult(
            method = "machine.timelapse.post_settings",
            params = MoonrakerTimelapseSettingsParams(
                enabled = config.type != TimelapseConfig.Type.Off,
                mode = if (config.type == TimelapseConfig.Type.Timed) "hyperlapse" else "layermacro",
                hyperlapseCycle = config.interval,
            ),
            type = JsonObject::class,
        )
        // Read back instead of built from the input, so the result shows what the server stored.
        return getStatus()
    }

    /**
     * Deletes the video and returns the status read back afterwards; the preview image is not
     * deleted here.
     */
    override suspend fun delete(timelapseFile: TimelapseFile): TimelapseStatus {
        // The path already includes the timelapse root, for example "timelapse/print1.mp4".
        requestHandler.fetchResult("server.files.delete_file", MoonrakerDeleteFileParams(path = timelapseFile.downloadPath), MoonrakerFileActionResult::class)
        return getStatus()
    }

    /**
     * Example: "timelapse/sub/a.mp4" splits into root "timelapse" and path "sub/a.mp4".
     */
    override suspend fun download(timelapseFile: TimelapseFile, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> Unit) = filesApi.download(
        root = timelapseFile.downloadPath.substringBefore("/"),
        path = timelapseFile.downloadPath.substringAfter("/"),
        progressUpdate = progressUpdate,
        consume = consume,
    )
}
