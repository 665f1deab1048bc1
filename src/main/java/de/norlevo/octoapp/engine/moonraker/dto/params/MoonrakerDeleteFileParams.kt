/*
 * Serializable parameters naming one file to delete, sent with HTTP DELETE.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerDeleteFileParams(val path: String) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Delete
    /**
     * Unlike the directory deletion parameters, this flag is false.
     */
    override val representableAsUrlQueryOnHttp get() = false
}
