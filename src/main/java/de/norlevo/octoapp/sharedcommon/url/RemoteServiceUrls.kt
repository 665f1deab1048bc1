package de.norlevo.octoapp.sharedcommon.url

import io.ktor.http.Url

private fun Url.hostIsOrEndsWith(domain: String) = host == domain || host.endsWith(".$domain")

fun Url.isOctoEverywhereUrl() = hostIsOrEndsWith("octoeverywhere.com")

/**
 * A shared-access link, handed out to others by the printer's owner.
 */
val Url.isSharedOctoEverywhereUrl get() = isOctoEverywhereUrl() && host.startsWith("shared-")

fun Url.isObicoUrl() = hostIsOrEndsWith("obico.io")

fun Url.isNgrokUrl() = listOf("ngrok.io", "ngrok.app", "ngrok-free.app", "ngrok.dev").any { hostIsOrEndsWith(it) }
