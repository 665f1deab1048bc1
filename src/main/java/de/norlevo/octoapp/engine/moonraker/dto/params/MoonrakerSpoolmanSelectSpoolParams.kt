/*
 * Params that pick a spool by id, serialized as spool_id. The id is nullable, and over HTTP the
 * call uses POST without a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerSpoolmanSelectSpoolParams(
    @SerialName("spool_id")
    val spoolId: Int?
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Post

    override val representableAsUrlQueryOnHttp: Boolean
        get() = false
}
