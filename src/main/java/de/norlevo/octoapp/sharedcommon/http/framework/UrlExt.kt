package de.norlevo.octoapp.sharedcommon.http.framework

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.takeFrom

fun String.toUrl() = Url(this)

fun String.toUrlOrNull() = try {
    toUrl()
} catch (e: Exception) {
    null
}

/**
 * Resolves [relativeUrl] against this URL like a link on a page: "?a=b" keeps the path, "x/y"
 * replaces the last path segment, "/x" the whole path.
 */
fun Url.resolve(relativeUrl: String) = URLBuilder(this).apply {
    // As in a browser, the query of this URL only stays for a reference to a fragment
    if (!relativeUrl.startsWith("#")) parameters.clear()
    takeFrom(relativeUrl)
}.build()

fun Url.withBasicAuth(user: String, password: String) = URLBuilder(this).apply {
    this.user = user
    this.password = password
}.build()

fun Url.withoutBasicAuth() = URLBuilder(this).apply {
    user = null
    password = null
}.build()

fun Url.withoutQuery() = URLBuilder(this).apply {
    parameters.clear()
}.build()
