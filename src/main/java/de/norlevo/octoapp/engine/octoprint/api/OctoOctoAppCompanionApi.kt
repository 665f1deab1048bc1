/*
 * Registers the app with the companion plugin by posting a registration as JSON to
 * api/plugin/octoapp on the rotator's active URL.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.OctoAppCompanionApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Registers the app for notifications with the companion plugin.
 */
internal class OctoOctoAppCompanionApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : OctoAppCompanionApi {
    override suspend fun registerApp(registration: AppRegistration) {
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "plugin", "octoapp")
                // The registration is logged through its own log() before it is attached as the
                // body. A failed request reaches the caller, because nothing here catches it.
                registration.log()
                setBody(registration)
                contentType(ContentType.Application.Json)
            }
        }
    }
}
