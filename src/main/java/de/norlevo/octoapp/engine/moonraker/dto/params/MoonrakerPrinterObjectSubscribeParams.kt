/*
 * Serializable Moonraker subscribe parameter mapping object names to optional field lists, with
 * the whole map defaulting to null; HTTP transport always uses a POST body.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerPrinterObjectSubscribeParams(
    val objects: Map<String, List<String>?>? = null,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
