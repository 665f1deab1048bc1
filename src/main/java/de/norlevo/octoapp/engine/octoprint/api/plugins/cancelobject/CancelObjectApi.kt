/*
 * Posts a cancel request for one object id to the Cancel Objects plugin endpoint, as a JSON
 * CancelObjectCommand sent through baseUrlRotator.request.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.cancelobject

import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.octoprint.dto.plugins.cancelobject.CancelObjectCommand
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The Cancel Objects plugin, which skips the G-code of a cancelled object of the running print.
 */
class CancelObjectApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) {
    suspend fun cancelObject(objectId: Int) {
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "plugin", "cancelobject")
                // The same command object is logged and then set as the body. The response is not
                // read.
                val body = CancelObjectCommand(objectId)
                body.log()
                setBody(body)
                contentType(ContentType.Application.Json)
            }
        }
    }
}
