/*
 * Posts the default login body to api/login on the active URL and joins the returned name and
 * session with a colon. For example, a name of "user" and a session of "s1" give "user:s1".
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.LoginApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.octoprint.dto.login.OctoLoginBody
import de.norlevo.octoapp.engine.octoprint.dto.login.OctoLoginResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * A passive login with the API key; the push connection authenticates with "name:session".
 */
internal class OctoLoginApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : LoginApi {
    override suspend fun logIn(): String = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "login")
            contentType(ContentType.Application.Json)
            setBody(OctoLoginBody())
        }.body<OctoLoginResponse>()
    }.let { "${it.name}:${it.session}" }
}
