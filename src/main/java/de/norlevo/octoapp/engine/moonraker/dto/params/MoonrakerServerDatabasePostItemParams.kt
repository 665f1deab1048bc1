/*
 * Serializable parameters that pair a namespace and optional key with a
 * MoonrakerOctoAppDatabase.App value; they go out by POST and are flagged as not representable as
 * a URL query, unlike the GET counterpart.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerOctoAppDatabase
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerServerDatabasePostItemParams(
    val namespace: String,
    val key: String? = null,
    val value: MoonrakerOctoAppDatabase.App,
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp get() = false
}
