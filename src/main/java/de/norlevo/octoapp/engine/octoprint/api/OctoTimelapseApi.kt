/*
 * Reads, configures and deletes OctoPrint timelapses and streams their files. Status, config
 * update and delete all answer with OctoTimelapseStatus. The private map turns that into
 * TimelapseStatus, so each of them returns the state after the call. download differs: it streams
 * the response body to the caller instead of decoding it.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.TimelapseApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.timelapse.TimelapseConfig
import de.norlevo.octoapp.engine.models.timelapse.TimelapseFile
import de.norlevo.octoapp.engine.models.timelapse.TimelapseStatus
import de.norlevo.octoapp.engine.octoprint.dto.timelapse.OctoTimelapseConfig
import de.norlevo.octoapp.engine.octoprint.dto.timelapse.OctoTimelapseStatus
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel

/**
 * OctoPrint's own timelapse has no plain "on": it records timed or on Z changes.
 */
internal class OctoTimelapseApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : TimelapseApi {

    override suspend fun getStatus(): TimelapseStatus = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "timelapse") }.body<OctoTimelapseStatus>()
    }.map()

    /**
     * Any type other than Timed or ZChange is sent as Off, and save is always true.
     */
    override suspend fun updateConfig(config: TimelapseConfig): TimelapseStatus = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "timelapse")
            contentType(ContentType.Application.Json)
            setBody(
                OctoTimelapseConfig(
                    type = when (config.type) {
                        TimelapseConfig.Type.Timed -> OctoTimelapseConfig.Type.Timed
                        TimelapseConfig.Type.ZChange -> OctoTimelapseConfig.Type.ZChange
                        else -> OctoTimelapseConfig.Type.Off
                    },
                    postRoll = config.postRoll,
                    interval = config.interval,
                    save = true,
                )
            )
        }.body<OctoTimelapseStatus>()
    }.map()

    /**
     * The file is addressed by its name under api/timelapse.
     */
    override suspend fun delete(timelapseFile: TimelapseFile): TimelapseStatus = baseUrlRotator.request {
        httpClient.delete { urlFromPath(it, "api", "timelapse", timelapseFile.name) }.body<OctoTimelapseStatus>()
    }.map()

    /**
     * downloadPath is split into path segments after trimming slashes, so
     * /downloads/timelapse/a.mp4 becomes downloads, timelapse and a.mp4 under the base URL.
     * Progress is reported only when the total size is known and positive, as received over total;
     * 512 of 2048 bytes gives 0.25. The channel is only valid inside consume, because execute
     * releases the response when its block returns.
     */
    override suspend fun download(timelapseFile: TimelapseFile, progressUpdate: (Float) -> Unit, consume: suspend (ByteReadChannel) -> Unit) =
        baseUrlRotator.request {
            httpClient.prepareGet {
                urlFromPath(it, *timelapseFile.downloadPath.trim('/').split("/").toTypedArray())
                onDownload { received, total -> total?.takeIf { t -> t > 0 }?.let { t -> progressUpdate(received / t.toFloat()) } }
                header("Cache-Control", "no-store, no-cache")
            }.execute { consume(it.bodyAsChannel()) }
        }

    /**
     * availableTypes is always Off, Timed and ZChange. A file without a url gets
     * downloads/timelapse/<name> as its path, which download then splits into segments.
     */
    private fun OctoTimelapseStatus.map() = TimelapseStatus(
        config = TimelapseConfig(
            type = when (config.type) {
                OctoTimelapseConfig.Type.Off -> TimelapseConfig.Type.Off
                OctoTimelapseConfig.Type.Timed -> TimelapseConfig.Type.Timed
                OctoTimelapseConfig.Type.ZChange -> TimelapseConfig.Type.ZChange
            },
            availableTypes = listOf(TimelapseConfig.Type.Off, TimelapseConfig.Type.Timed, TimelapseConfig.Type.ZChange),
            postRoll = config.postRoll,
            interval = config.interval,
        ),
        files = files.map {
            TimelapseFile(
                name = it.name,
                bytes = it.bytes,
                date = it.date,
                downloadPath = it.url ?: "downloads/timelapse/${it.name}",
                thumbnailDownloadPath = it.thumbnail,
            )
        },
    )
}
