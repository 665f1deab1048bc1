/*
 * Reports a fixed user with two empty lists and the name "default", without using any connection.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.UserApi
import de.norlevo.octoapp.engine.models.login.User

internal class CentauriUserApi : UserApi {
    override suspend fun getCurrentUser() = User(
        emptyList(),
        emptyList(),
        "default"
    )
}
