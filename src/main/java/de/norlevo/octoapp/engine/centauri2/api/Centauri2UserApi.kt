/*
 * Reports a fixed user, but only after the injected probe call succeeds.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.UserApi
import de.norlevo.octoapp.engine.models.login.User

class Centauri2UserApi(private val probe: suspend () -> Unit) : UserApi {
    override suspend fun getCurrentUser(): User {
        // If the probe throws, the exception propagates and no user is returned.
        probe()
        return User(
            emptyList(),
            emptyList(),
            "default"
        )
    }
}
