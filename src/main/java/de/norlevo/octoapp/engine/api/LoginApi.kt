package de.norlevo.octoapp.engine.api

/**
 * Logs in to the printer's server; handed to the push connection, which logs in with it.
 */
interface LoginApi {
    /**
     * The credentials the push connection authenticates with.
     */
    suspend fun logIn(): String
}
