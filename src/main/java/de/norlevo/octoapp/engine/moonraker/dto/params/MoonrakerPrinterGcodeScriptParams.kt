/*
 * Serializable parameter for a Moonraker RPC call carrying one G-code script string, always sent
 * over HTTP as a POST body, never as URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerPrinterGcodeScriptParams(
    val script: String,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
