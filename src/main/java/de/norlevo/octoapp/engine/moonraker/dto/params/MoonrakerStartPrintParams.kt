/*
 * Holds the single filename parameter of a Moonraker RPC request, sent over HTTP as a POST whose
 * parameters may go in the URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerStartPrintParams(
    val filename: String
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp get() = true
}
