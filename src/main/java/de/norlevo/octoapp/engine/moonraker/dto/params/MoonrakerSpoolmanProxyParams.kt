/*
 * Describes a proxied request (method, path, optional query and JSON body) as Moonraker RPC
 * params. The fields serialize under snake_case names such as use_v2_response, and over HTTP the
 * call is sent as POST.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MoonrakerSpoolmanProxyParams(
    @SerialName("use_v2_response")
    val v2Response: Boolean,
    @SerialName("request_method")
    val requestMethod: String?,
    val path: String?,
    val query: String? = null,
    val body: JsonObject? = null,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post

    /**
     * Reported false, so these params, including the nested JSON body, are not meant to be encoded
     * into a URL query.
     */
    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
