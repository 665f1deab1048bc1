/*
 * Serializable parameters requesting metadata for one file by its name, sent with HTTP GET.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerFilesMetadataParams(val filename: String) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Get
    override val representableAsUrlQueryOnHttp get() = true
}
