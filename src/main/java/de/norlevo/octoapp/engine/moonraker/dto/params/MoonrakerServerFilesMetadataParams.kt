/*
 * Serializable request parameters holding a single filename, sent by HTTP GET and flagged as
 * expressible as a URL query rather than a request body.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerServerFilesMetadataParams(
    val filename: String,
) : MoonrakerRpcParams {

    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Get

    // ?filename=<filename>
    override val representableAsUrlQueryOnHttp: Boolean
        get() = true

}
