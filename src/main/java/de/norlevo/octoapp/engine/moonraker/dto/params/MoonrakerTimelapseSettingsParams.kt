package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings of Moonraker's timelapse component that the app changes; mode is "layermacro" (a
 * frame per layer) or "hyperlapse" (a frame every hyperlapseCycle seconds).
 */
@Serializable
data class MoonrakerTimelapseSettingsParams(
    val enabled: Boolean,
    val mode: String,
    @SerialName("hyperlapse_cycle") val hyperlapseCycle: Int? = null,
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp get() = false
}
