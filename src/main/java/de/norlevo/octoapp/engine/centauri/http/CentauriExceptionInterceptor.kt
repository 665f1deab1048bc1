/*
 * Adds a client interceptor that turns HTTP 500 answers from the printer into typed exceptions. A
 * body mentioning busy becomes CentauriPrinterBusyException, and any other 500 becomes
 * PrinterNotOperationalException.
 */
package de.norlevo.octoapp.engine.centauri.http

import de.norlevo.octoapp.engine.centauri.exception.CentauriPrinterBusyException
import de.norlevo.octoapp.engine.exceptions.PrinterNotOperationalException
import de.norlevo.octoapp.sharedcommon.http.HttpExceptionGenerator
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.statement.bodyAsText

private val generator = HttpExceptionGenerator()

fun HttpClient.installElegooPrintGenerateExceptionInterceptorPlugin() = plugin(HttpSend).intercept { request ->
    generator.generateExceptionsForCall(
        request = request,
        httpClient = this
    ) {
        // Only status 500 is mapped here, so every other status leaves the block without throwing.
        if (it.response.status.value != 500) return@generateExceptionsForCall

        val body = it.response.bodyAsText()
        // This is a case-insensitive substring match, so a body such as "Printer BUSY" qualifies,
        // and that same body text is kept as the exception's raw payload.
        if (body.contains("busy", true)) {
            throw CentauriPrinterBusyException(
                body = body,
                responseCode = it.response.status.value,
                httpUrl = it.request.url
            )
        } else {
            throw PrinterNotOperationalException(it.request.url)
        }
    }
}
