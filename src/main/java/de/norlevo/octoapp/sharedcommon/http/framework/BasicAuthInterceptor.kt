package de.norlevo.octoapp.sharedcommon.http.framework

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import io.ktor.util.encodeBase64

/**
 * Moves user and password of a request URL into an Authorization header, as browsers do.
 */
fun HttpClient.installBasicAuthInterceptorPlugin() = plugin(HttpSend).intercept { request ->
    val user = request.url.user
    if (user != null && !request.headers.contains(HttpHeaders.Authorization)) {
        request.headers[HttpHeaders.Authorization] = "Basic " + "$user:${request.url.password ?: ""}".encodeBase64()
    }
    request.url.user = null
    request.url.password = null
    execute(request)
}
