/*
 * Version data of the printer server; the API version may be absent.
 */
package de.norlevo.octoapp.engine.models.version

data class VersionInfo(
    val apiVersion: String?,
    val serverVersion: String,
    val serverVersionText: String,
)
