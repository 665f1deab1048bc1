/*
 * Suspending callback that logs the target and then sends an HTTP HEAD request to the given URL
 * and headers through the transport's own HTTP client.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.framework.head
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.github.aakira.napier.Napier

internal class ExceptionHandlerHeadCheck(private val transport: MoonrakerWebsocketTransport) : suspend (UrlWithHeaders) -> Unit by { headers ->
    Napier.i("Performing HEAD check on $headers...", tag = transport.logTag)
    transport.httpClient().head(headers).status
}
