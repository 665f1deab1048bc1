package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.UserApi
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
import de.norlevo.octoapp.engine.models.login.User

class MoonrakerUserApi(
    private val probeApi: MoonrakerProbeApi,
) : UserApi {
    /**
     * Only InvalidApiKeyException is caught; any other probe failure propagates to the caller.
     */
    override suspend fun getCurrentUser(): User {
        return try {
            // Throws InvalidApiKeyException if the API key is not accepted, the user is then treated as guest
            probeApi.probe(throwException = true)
            User()
        } catch (e: InvalidApiKeyException) {
            // Only the guests group marks a rejected key.
            User(
                groups = listOf("guests"),
            )
        }
    }
}
