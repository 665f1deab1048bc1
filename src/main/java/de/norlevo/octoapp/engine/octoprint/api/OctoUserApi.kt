/*
 * Fetches the logged-in user from api/currentuser and copies permissions, groups and name into the
 * engine's User; nothing else of the response is kept.
 */
package de.norlevo.octoapp.engine.octoprint.api

import de.norlevo.octoapp.engine.api.UserApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.login.User
import de.norlevo.octoapp.engine.octoprint.dto.login.OctoUser
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

internal class OctoUserApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : UserApi {
    override suspend fun getCurrentUser(): User = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "currentuser") }.body<OctoUser>()
    }.let { User(permissions = it.permissions, groups = it.groups, name = it.name) }
}
