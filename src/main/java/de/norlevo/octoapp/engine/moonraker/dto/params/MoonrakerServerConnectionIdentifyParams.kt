/*
 * Optional identification fields for a Moonraker server connection, each defaulting to null; the
 * three credential and client fields use snake_case JSON names.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerServerConnectionIdentifyParams(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("api_key") val apiKey: String? = null,
    @SerialName("client_name") val clientName: String? = null,
    val type: String? = null,
    val url: String? = null,
    val version: String? = null
) : MoonrakerRpcParams {
    /**
     * Both HTTP hints are constants, independent of which fields are set.
     */
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post

    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
