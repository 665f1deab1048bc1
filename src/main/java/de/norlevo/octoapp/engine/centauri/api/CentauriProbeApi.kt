/*
 * Decides whether a base URL answers like a Centauri printer by fetching its root path and
 * checking the response body. Failures become false unless the caller asks for the exception.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.Constants
import de.norlevo.octoapp.engine.framework.urlFromPath

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText

internal class CentauriProbeApi(private val httpClient: HttpClient) {

    private val tag = "CentauriProbeApi"

    suspend fun probe(baseUrlRotator: BaseUrlRotator, throwException: Boolean = false) = try {
        baseUrlRotator.request { baseUrl ->
            val status = httpClient.prepareGet {
                attributes.put(Constants.SuppressBrokenSetup, true)
                urlFromPath(baseUrl)
            }.execute()
            val response = status.bodyAsText()
            // The substring match ignores case, so a body containing "centauri" or "CENTAURI"
            // counts as a Centauri printer.
            response.contains("Centauri", true)
        }
    } catch (e: Exception) {
        Napier.w(tag = tag, message = "Failed probe with error", throwable = e)
        // Every Exception is logged as a warning first. It is rethrown only when throwException is
        // true; otherwise the probe reports false.
        if (throwException) {
            throw e
        }
        false
    }
}
