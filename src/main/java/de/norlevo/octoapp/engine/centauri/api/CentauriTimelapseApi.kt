/*
 * Adapts a Centauri printer connection to the TimelapseApi. Status comes from two requests to the
 * printer: first the history IDs, then the details of those IDs. Finished jobs with an .mp4 video
 * URL become TimelapseFile entries. A download first asks the printer to prepare the export, then
 * fetches the path over HTTP through the base URL rotator and streams the body to the caller.
 * Settings cannot be changed, and the reported config is always Off.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.TimelapseApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryDetailsList
import de.norlevo.octoapp.engine.centauri.dto.CentauriHistoryList
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.engine.models.timelapse.TimelapseFile
import de.norlevo.octoapp.engine.models.timelapse.TimelapseStatus
import de.norlevo.octoapp.sharedcommon.Constants
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class CentauriTimelapseApi(
    private val connection: CentauriConnection,
    private val httpClient: () -> HttpClient,
) : TimelapseApi {

    /**
     * Thrown when the prepare-export request gets no answer within the timeout, and carries a
     * localized message to show the user.
     */
    class CentauriTimelapseExportNotReadyException :
        SuppressedIllegalStateException(),
        UserMessageException {
        override val userMessage: String = getString("centauri_timelapse___error_busy")
    }

    override suspend fun download(
        timelapseFile: TimelapseFile,
        progressUpdate: (Float) -> Unit,
        consume: suspend (ByteReadChannel) -> Unit
    ) {
        // getStatus only lists files that have a downloadPath, the encoded path of the job's video
        // URL, so a null path here means the caller broke that precondition.
        val path = requireNotNull(timelapseFile.downloadPath) {
            "Can't download without path"
        }

        // Use a timeout to ensure we are not blocking forever here
        withTimeoutOrNull(5.seconds) {
            // The content of the reply is ignored; what matters is that the printer answers at
            // all.
            connection.requestHandler.sendRequestWithResult(
                CentauriRequest(
                    CentauriRequest.Command.PrepareTimelapseExport,
                    mapOf(
                        "Url" to buildJsonArray {
                            add(JsonPrimitive(path))
                        }
                    ),
                ),
            )
            // Returning Unit makes the block non-null on success, so the elvis branch below runs
            // only when the timeout expires.
            Unit
        } ?: run {
            // If we don't get an answer, we are likely busy doing anything else. 
            throw CentauriTimelapseExportNotReadyException()
        }

        // The rotator supplies the headers that urlFromPath uses to build the URL against the base
        // address.
        connection.settings.baseUrlRotator.request { headers ->
            httpClient().prepareRequest {
                // The path is split into segments, so "/a/b.mp4" becomes "", "a", "b.mp4", which
                // urlFromPath appends to the base.
                urlFromPath(headers, *path.split("/").toTypedArray())
                expectSuccess = true
                onDownload { bytesSentTotal, contentLength ->
                    val total = contentLength?.takeIf { it > 0 } ?: timelapseFile.bytes
                    val progress = bytesSentTotal.toFloat() / total.toFloat()
                    // The value is clamped because the size from the history can be smaller than
                    // the bytes actually received.
                    progressUpdate(progress.coerceIn(0f, 1f))
                }
                header("Cache-Control", "no-store, no-cache")
                // Marks the request so logging is suppressed for this large video body.
                attributes.put(Constants.suppressLogging, true)
                method = HttpMethod.Get
            }.execute { consume(it.bodyAsChannel()) }
        }
    }


    /**
     * The config is ignored and nothing is sent to the printer; the call just returns the current
     * status.
     */
    override suspend fun updateConfig(config: TimelapseConfig) = getStatus()

    override suspend fun getStatus(): TimelapseStatus {
        val historyIdsResponse = connection.requestHandler.sendRequestWithResult(
            CentauriRequest(CentauriRequest.Command.GetHistory),
        )
        val historyIds = try {
            // A decode failure is logged with the raw response and then rethrown to the caller.
            engineJson.decodeFromString<CentauriHistoryList>(historyIdsResponse)
        } catch (e: SerializationException) {
            Napier.e(message = "Failed to decode response: $historyIdsResponse", throwable = e, tag = "PrinterRequestHandler")
            throw e
        }

        // The second request asks for the details of every ID from the first request, sent
        // together as one JSON array.
        val historyResponse = connection.requestHandler.sendRequestWithResult(
            CentauriRequest(
                CentauriRequest.Command.GetHistoryDetails,
                mapOf(
                    "Id" to JsonArray(
                        historyIds.historyData.map {
                            JsonPrimitive(it)
                        }
                    )
                ),
            ),
        )
        val history = try {
            engineJson.decodeFromString<CentauriHistoryDetailsList>(historyResponse)
        } catch (e: SerializationException) {
            Napier.e(message = "Failed to decode response: $historyResponse", throwable = e, tag = "PrinterRequestHandler")
            throw e
        }

        val files = history.jobs.filter {
            // Only jobs whose video status is 1 are kept; all other values are skipped.
            it.timeLapseVideoStatus == 1
        }.mapNotNull {
            // mapNotNull drops jobs with no size or with a video URL whose path does not end in
            // ".mp4". The name falls back to "Unknown", and the taskName "/local/part.gcode"
            // becomes "part.gcode".
            TimelapseFile(
                name = it.taskName?.substringAfterLast("/") ?: "Unknown",
                bytes = it.timeLapseVideoSize ?: return@mapNotNull null,
                date = it.endTime?.let { time -> Instant.fromEpochSeconds(time) },
                downloadPath = it.timeLapseVideoUrl?.toUrl()?.encodedPath?.takeIf { it.endsWith(".mp4") } ?: return@mapNotNull null,
                thumbnailDownloadPath = it.thumbnail?.toUrl()?.encodedPath,
            )
        }

        // The config is fixed at Off, with Off as the only available type.
        return TimelapseStatus(
            config = TimelapseConfig(
                type = TimelapseConfig.Type.Off,
                availableTypes = listOf(TimelapseConfig.Type.Off),
            ),
            files = files,
        )
    }

    /**
     * Maps On to 1 and Off to 0; any other type throws IllegalArgumentException.
     */
    private fun TimelapseConfig.Type.toElegooValue() = when (this) {
        TimelapseConfig.Type.On -> 1
        TimelapseConfig.Type.Off -> 0
        else -> throw IllegalArgumentException("Unknown timelapse type $this")
    }

    /**
     * error() always throws IllegalStateException, so this call never returns.
     */
    override suspend fun delete(timelapseFile: TimelapseFile) = error("Deleting timelapse is not supported on Elegoo")

    /**
     * Wraps downloadPath as a FileObject.File and throws IllegalStateException if the path is
     * null.
     */
    private fun TimelapseFile.asFileObject() = FileObject.File(
        path = checkNotNull(downloadPath) { "Timelapse has no download path" },
    )
}
