/*
 * Serializable Moonraker query parameter whose required map pairs object names with nullable
 * string values; over HTTP it is always a POST body, never URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerPrinterObjectsQueryParams(
    val objects: Map<String, String?>,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
