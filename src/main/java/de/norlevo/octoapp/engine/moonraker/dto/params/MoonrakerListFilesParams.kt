/*
 * Holds the one required root whose files a Moonraker list request asks for, sent as an HTTP GET
 * that fits into a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
class MoonrakerListFilesParams(
    val root: String,
) : MoonrakerRpcParams {
    override val httpRequestMethod: HttpMethod
        get() = HttpMethod.Get
    override val representableAsUrlQueryOnHttp: Boolean
        get() = true
}
