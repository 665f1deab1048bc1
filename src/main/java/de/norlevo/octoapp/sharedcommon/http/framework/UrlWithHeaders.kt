package de.norlevo.octoapp.sharedcommon.http.framework

import io.ktor.http.Url

/**
 * A URL together with the extra HTTP headers every request to it carries.
 */
data class UrlWithHeaders(
    val url: Url,
    val headers: Map<String, String> = emptyMap(),
)
