/*
 * Serializable parameters for a GET on a Moonraker database namespace, optionally narrowed by key;
 * the flag below marks them as fit to send as URL query values.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerServerDatabaseGetItemParams(
    val namespace: String,
    val key: String? = null
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Get
    override val representableAsUrlQueryOnHttp get() = true
}
