/*
 * Holds a device name as serializable parameters for a Moonraker RPC, sent over HTTP as GET and
 * marked as expressible as a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
internal data class MoonrakerGetDeviceParams(
    val device: String
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod get() = HttpMethod.Get
    override val representableAsUrlQueryOnHttp get() = true
}
