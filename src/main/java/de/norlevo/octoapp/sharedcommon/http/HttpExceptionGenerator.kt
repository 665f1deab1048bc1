package de.norlevo.octoapp.sharedcommon.http

import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.Sender
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Turns failed calls into the app's exceptions: a connection failure into a NetworkException, an
 * answer outside 2xx/3xx into a PrinterApiException. [block] sees each call first and may throw
 * a more specific exception.
 */
class HttpExceptionGenerator {

    suspend fun generateExceptionsForCall(
        request: HttpRequestBuilder,
        httpClient: Sender,
        block: suspend (HttpClientCall) -> Unit = {},
    ): HttpClientCall {
        val call = try {
            httpClient.execute(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            if (e is NetworkException) throw e
            throw NetworkException(
                userMessage = getString("error___general_network_exception"),
                url = request.url.build(),
                cause = e,
                originalMessage = e.message ?: e::class.simpleName,
            )
        }

        block(call)

        // A websocket's upgrade answer (101) is a success too
        val status = call.response.status.value
        if (status !in 200..399 && status != HttpStatusCode.SwitchingProtocols.value) {
            throw PrinterApiException(call.request.url, status, call.response.bodyAsText())
        }

        return call
    }
}
