/*
 * Serializable parameters for deleting a directory through Moonraker RPC, sent with HTTP DELETE.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerDeleteDirectoryParams(val path: String, val force: Boolean = false) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Delete
    override val representableAsUrlQueryOnHttp get() = true
}
