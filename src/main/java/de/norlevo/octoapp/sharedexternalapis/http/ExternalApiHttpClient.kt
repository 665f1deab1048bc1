package de.norlevo.octoapp.sharedexternalapis.http

import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The client for services outside the printer (feeds, remote access services): JSON bodies,
 * errors for answers outside 2xx.
 */
fun ExternalApiHttpClient(): HttpClient = DefaultHttpClient(HttpClientSettings(logTag = "HTTP/ExternalApi")) {
    expectSuccess = true
    followRedirects = true
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
}
