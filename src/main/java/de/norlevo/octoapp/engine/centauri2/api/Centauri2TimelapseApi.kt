/*
 * Exposes a Centauri 2 printer's timelapse videos through TimelapseApi by sending requests over
 * the connection's request handler and decoding the JSON replies. getStatus lists print tasks that
 * carry a video URL. download resolves a file's path with a second request, waits for the printer
 * to leave the composition state, then streams the video over plain HTTP from the host of the
 * rotating base URL. The configuration is fixed to Off, so updateConfig only re-reads the status
 * and delete always throws.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.TimelapseApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.Centauri2HistoryTaskList
import de.norlevo.octoapp.engine.centauri2.dto.Centauri2TimeLapseVideoUrl
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.engine.models.timelapse.TimelapseFile
import de.norlevo.octoapp.engine.models.timelapse.TimelapseStatus
import de.norlevo.octoapp.sharedcommon.Constants
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.plugins.onDownload
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonPrimitive

/**
 * httpClient is a factory that is called each time the download block builds its HttpStatement.
 */
class Centauri2TimelapseApi(
    val connection: Centauri2Connection,
    private val httpClient: () -> HttpClient
) : TimelapseApi {

    /**
     * The config argument is ignored, so the result is the current status, whose config is always
     * Off.
     */
    override suspend fun updateConfig(config: TimelapseConfig) = getStatus()

    override suspend fun getStatus(): TimelapseStatus {
        val response = connection.requestHandler.sendRequestWithResult(
            Centauri2Request(
                method = Centauri2Request.Command.GetPrintTaskList
            ),
            false,
        )
        // Decode errors are logged with the raw response and rethrown, so a malformed reply makes
        // getStatus fail instead of returning an empty list.
        val taskList = try {
            engineJson.decodeFromString<Centauri2HistoryTaskList>(response)
        } catch (e: SerializationException) {
            Napier.e("Failed to decode response: $response", e, tag = "PrinterRequestHandler")
            throw e
        }

        // A task becomes a file only if it passes the video-status filter and has a non-empty URL.
        // Its name is the part after the last slash ("a/b/cube.gcode" gives "cube.gcode"), its
        // size defaults to 0 and its date comes from endTime in epoch seconds.
        return TimelapseStatus(
            config = TimelapseConfig(
                type = TimelapseConfig.Type.Off,
                availableTypes = listOf(TimelapseConfig.Type.Off),
            ),
            files = taskList.historyTaskList.filter {
                // Modes 1 and 2 are the ones providing videos
                it.timelapseVideoStatus == 1 || it.timelapseVideoStatus == 2
            }.mapNotNull { item ->
                item.timelapseVideoUrl?.takeIf { it.isNotEmpty() }?.let { url ->
                    TimelapseFile(
                        name = item.taskName?.substringAfterLast("/") ?: "Unknown",
                        bytes = item.timelapseVideoSize?.toLong() ?: 0L,
                        date = item.endTime?.let { Instant.fromEpochSeconds(it) },
                        downloadPath = url.trimStart(*charArrayOf()),
                    )
                }
            }
        )
    }

    override suspend fun delete(timelapseFile: TimelapseFile): TimelapseStatus = throw UnsupportedOperationException("Deleting timelapse not supported on Centauri 2")

    override suspend fun download(
        timelapseFile: TimelapseFile,
        progressUpdate: (Float) -> Unit,
        consume: suspend (ByteReadChannel) -> Unit
    ) {
        // Files built by getStatus always have a path, so this fails only for files created
        // elsewhere.
        val downloadPath = requireNotNull(timelapseFile.downloadPath) { "Can't download without path" }
        // A blank access code is replaced by a fixed default token.
        val token = connection.settings.accessCode.takeIf { it.isNotBlank() } ?: "123456"

        // All steps run inside the rotator's block, so the download host comes from whichever base
        // URL it supplies.
        connection.settings.baseUrlRotator.request { baseUrl ->
            val response = connection.requestHandler.sendRequestWithResult(
                Centauri2Request(
                    method = Centauri2Request.Command.GetTimeLapseVideoList,
                    params = mapOf("url" to JsonPrimitive(downloadPath.removeSuffix("")))
                ),
                false,
            )
            val videoUrl = try {
                engineJson.decodeFromString<Centauri2TimeLapseVideoUrl>(response)
            } catch (e: SerializationException) {
                Napier.e("Failed to decode response: $response", e, tag = "PrinterRequestHandler")
                throw e
            }
            // The printer's answer is used when it gives a non-empty url; otherwise the path
            // stored on the file is used.
            val path = videoUrl.url?.takeIf { it.isNotEmpty() } ?: downloadPath

            Napier.d("Waiting for video composition to start...", tag = TAG)
            // The pause lets composition begin before the status check, which could otherwise pass
            // at once.
            delay(1.seconds)


            Napier.d("Joining composition state...", tag = TAG)
            // The timeout result is discarded, so after 180 seconds the download starts even if
            // composition is still running. combine waits for both an event and a status before
            // first can match.
            withTimeoutOrNull(180.seconds) {
                connection.eventHandler.eventFlow(TAG)
                    .combine(connection.eventHandler.status) { _, status -> status }
                    .first {
                        // Status 12 is the one that indicates composition is ongoing
                        it.runtimeState.machineStatus?.status != 12
                    }
            }

            // Only the host of the base URL is kept; the scheme and port are always http and 80.
            val downloadUrl = "http://${baseUrl.url.host}:80/download"
            Napier.d("Waiting for video composition to done, downloading...", tag = TAG)
            // execute with a block keeps the response open only while consume runs, so consume
            // must finish reading the channel before it returns.
            HttpStatement(
                builder = HttpRequestBuilder().apply {
                    url(downloadUrl)
                    expectSuccess = true
                    parameter("X-Token", token)
                    parameter("file_name", path.trimStart(*charArrayOf()))
                    onDownload { sent, max ->
                        val maxRelevant = max?.takeIf { it > 0 } ?: timelapseFile.bytes.takeIf { it > 0 } ?: 1L
                        val p = sent.toFloat() / maxRelevant
                        progressUpdate(p.coerceIn(0f, 1f))
                    }
                    header("Cache-Control", "no-store, no-cache")
                    attributes.put(Constants.suppressLogging, true)
                    method = HttpMethod.Get
                },
                client = httpClient()
            ).execute { response ->
                consume(response.bodyAsChannel())
            }
        }
    }

    companion object {
        /**
         * Tags the debug logs and names the event flow subscription.
         */
        private const val TAG = "Centauri2TimelapseApi"
    }
}
