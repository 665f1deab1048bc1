/*
 * Serializable RPC parameters naming one service to restart; over HTTP they use POST and cannot be
 * sent as a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerMachineServicesRestartParams(
    val service: String,
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp get() = false
}
