/*
 * Request parameters naming a source and a dest path for a Moonraker copy call, sent over HTTP
 * with POST.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerCopyFileParams(
    val source: String,
    val dest: String,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post

    /**
     * Flags these params as not expressible as an HTTP URL query.
     */
    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
