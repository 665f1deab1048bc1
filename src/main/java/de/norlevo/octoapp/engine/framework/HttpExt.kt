package de.norlevo.octoapp.engine.framework

import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.url.isNgrokUrl
import de.norlevo.octoapp.sharedcommon.url.isObicoUrl
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.http.URLBuilder
import io.ktor.http.appendEncodedPathSegments
import io.ktor.http.appendPathSegments
import io.ktor.http.takeFrom

/**
 * Points the request at the base URL with the path segments appended (segments are encoded) and
 * adds the base URL's headers. block may change the URL further.
 */
fun HttpRequestBuilder.urlFromPath(baseUrl: UrlWithHeaders, vararg path: String, block: URLBuilder.() -> Unit = {}) =
    urlFrom(baseUrl) {
        appendPathSegments(path.filter { it.isNotEmpty() })
        block()
    }

/**
 * Like urlFromPath, for segments that are already encoded.
 */
fun HttpRequestBuilder.urlFromEncodedPath(baseUrl: UrlWithHeaders, path: List<String>, block: URLBuilder.() -> Unit = {}) =
    urlFrom(baseUrl) {
        appendEncodedPathSegments(path.filter { it.isNotEmpty() })
        block()
    }

private fun HttpRequestBuilder.urlFrom(baseUrl: UrlWithHeaders, block: URLBuilder.() -> Unit) {
    url.takeFrom(baseUrl.url)
    url.block()
    baseUrl.headers.forEach { (key, value) -> header(key, value) }
}

suspend fun HttpClient.head(url: UrlWithHeaders) = head { urlFromPath(url) }

suspend fun HttpClient.get(url: UrlWithHeaders) = get { urlFromPath(url) }

/**
 * Tells from the host that was called whether a remote access service carried the call.
 */
fun HttpClientCall.guessConnectionType(): ConnectionType {
    val url = request.url
    return when {
        url.isOctoEverywhereUrl() -> ConnectionType.OctoEverywhere
        url.isObicoUrl() -> ConnectionType.Obico
        url.isNgrokUrl() -> ConnectionType.Ngrok
        url.host.endsWith(".ts.net") -> ConnectionType.Tailscale
        else -> ConnectionType.Default
    }
}
