/*
 * Adapts the shared printer request handler to Centauri2 requests and responses, adding protocol
 * error checks and network error translation. Each result from the base class is parsed as JSON,
 * and a nonzero error_code becomes a Centauri2ProtocolException carrying the method name and a URL
 * built from the current url(). Socket IO failures become NetworkException, and every other
 * failure is rethrown unchanged. Fire-and-forget sends use the same checked path but log protocol
 * errors instead of throwing them.
 */
package de.norlevo.octoapp.engine.centauri2.connection

import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Response
import de.norlevo.octoapp.engine.centauri2.exceptions.Centauri2ProtocolException
import de.norlevo.octoapp.engine.framework.connection.BasePrinterRequestHandler
import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import io.ktor.http.Url
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class Centauri2RequestHandler(
    logTag: String,
    connect: () -> Unit,
    disconnect: () -> Unit,
    debugLogging: Boolean,
    private val url: () -> Url,
    timeout: Duration,
) : BasePrinterRequestHandler<Centauri2Request.Command, Centauri2Request, Centauri2Response>(
    logTag = logTag,
    timeout = timeout,
    debugLogging = debugLogging,
    disconnect = disconnect,
    connect = connect,
) {

    override fun handleRequestError(
        request: Centauri2Request,
        response: Centauri2Response,
        exception: Exception,
        startTime: Instant
    ): Nothing {
        // The match uses the qualified class name as a string, not a type check, so only that
        // exact class is translated and its subclasses fall through to the rethrow.
        when (exception::class.qualifiedName) {
            "io.github.davidepianca98.socket.IOException" -> {
                // url() is read again at each failure, so the reported address is the current one,
                // with the request method added as a query parameter.
                val url = url().resolve(relativeUrl = "?requestMethod=${request.method.name}")
                throw NetworkException(
                    userMessage = (exception as? UserMessageException)?.userMessage?.toString() ?: getString("error___general_network_exception"),
                    url = url,
                    cause = exception,
                    originalMessage = exception.message ?: "General network exception"
                )
            }

            else -> throw exception
        }
    }

    /**
     * Builds a placeholder response whose raw text is an empty JSON object, linked to the request
     * only by its id.
     */
    override fun createResponse(
        request: Centauri2Request,
        exception: Exception
    ) = Centauri2Response(
        requestId = request.id,
        exception = exception,
        raw = "{}",
    )

    override suspend fun sendRequestWithResult(
        request: Centauri2Request,
        longTimeout: Boolean
    ): String {
        val response = super.sendRequestWithResult(request, longTimeout)
        // Unparseable text, a missing error_code or a non-integer value all give 0, so such
        // responses count as success.
        val errorCode = kotlin.runCatching {
            engineJson
                .decodeFromString(JsonObject.serializer(), response)["error_code"]
                ?.jsonPrimitive
                ?.intOrNull
        }.getOrNull() ?: 0

        if (errorCode != 0) {
            throw Centauri2ProtocolException(
                errorCode = errorCode,
                methodName = request.method.name,
                raw = response,
                webUrl = url().resolve(relativeUrl = "?requestMethod=${request.method.name}")
            )
        }

        return response
    }

    /**
     * Only protocol errors are swallowed here, while network and other exceptions still reach the
     * caller.
     */
    override suspend fun sendRequestIgnoringResult(request: Centauri2Request) {
        try {
            sendRequestWithResult(request, longTimeout = false)
        } catch (e: Centauri2ProtocolException) {
            Napier.w(tag = logTag, message = "Ignoring protocol error for ${request.method.name}: error_code=${e.errorCode}")
        }
    }
}
