/*
 * Request parameters carrying the single path for a Moonraker directory-creation call, sent over
 * HTTP with POST.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerCreateDirectoryParams(
    val path: String,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post

    /**
     * Flags the path as not expressible as an HTTP URL query.
     */
    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
