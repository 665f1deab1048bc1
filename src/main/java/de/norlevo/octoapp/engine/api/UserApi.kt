/*
 * Loads the user the printer connection acts as, in one call.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.login.User

interface UserApi {
    suspend fun getCurrentUser(): User
}
