/*
 * Carries the optional filters and paging values of a job-list request through the Moonraker RPC
 * parameter contract, flagged to go out as an HTTP GET whose fields fit into a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import io.ktor.http.HttpMethod
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerGetJobListParams(
    @Serializable(with = PythonInstantSerializer::class)
    val before: Instant? = null,
    val limit: Int? = null,
    val order: String? = null,
    @Serializable(with = PythonInstantSerializer::class)
    val since: Instant? = null,
    val start: Int? = null,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Get
    override val representableAsUrlQueryOnHttp: Boolean
        get() = true
}
