/*
 * Serializable request parameters holding a count that defaults to 1000 when omitted, sent by HTTP
 * GET and flagged as expressible as a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerServerGcodeStoreParams(
    val count: Int = 1000,
) : MoonrakerRpcParams {

    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Get

    // ?count=<count>
    override val representableAsUrlQueryOnHttp: Boolean
        get() = true

}
