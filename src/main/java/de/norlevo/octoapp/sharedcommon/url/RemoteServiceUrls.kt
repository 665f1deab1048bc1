package de.norlevo.octoapp.sharedcommon.url

import io.ktor.http.Url

/**
 * The remote access services. The system properties `octoapp.octoEverywhereUrl` and
 * `octoapp.obicoUrl` point them elsewhere (runs and tests: local stand-ins).
 */
object RemoteServiceUrls {
    val octoEverywhere get() = Url(System.getProperty("octoapp.octoEverywhereUrl") ?: "https://octoeverywhere.com")
    val obico get() = Url(System.getProperty("octoapp.obicoUrl") ?: "https://app.obico.io")
}

private fun Url.hostIsOrEndsWith(domain: String) = host == domain || host.endsWith(".$domain")

// A service moved by its system property is known by its host and port
private fun Url.isAt(service: Url) = host == service.host && port == service.port

fun Url.isOctoEverywhereUrl() = hostIsOrEndsWith("octoeverywhere.com") || isAt(RemoteServiceUrls.octoEverywhere)

/**
 * A shared-access link, handed out to others by the printer's owner.
 */
val Url.isSharedOctoEverywhereUrl get() = isOctoEverywhereUrl() && host.startsWith("shared-")

fun Url.isObicoUrl() = hostIsOrEndsWith("obico.io") || isAt(RemoteServiceUrls.obico)

fun Url.isNgrokUrl() = listOf("ngrok.io", "ngrok.app", "ngrok-free.app", "ngrok.dev").any { hostIsOrEndsWith(it) }
