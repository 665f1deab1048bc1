/*
 * Serializable RPC parameters giving source and destination paths for a move; over HTTP they use
 * POST and never a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerMoveFileParams(
    val source: String,
    val dest: String,
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp get() = false
}
