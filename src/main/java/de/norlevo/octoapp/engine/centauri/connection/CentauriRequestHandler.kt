/*
 * Sends Centauri requests through the shared BasePrinterRequestHandler and shapes their failures.
 * Socket errors become NetworkExceptions naming the current URL and the request method, other
 * errors pass through unchanged, and failed requests get a placeholder response that carries the
 * exception.
 */
package de.norlevo.octoapp.engine.centauri.connection

import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriResponse
import de.norlevo.octoapp.engine.framework.connection.BasePrinterRequestHandler
import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Sends requests to the Elegoo Centauri printer via MQTT.
 */
class CentauriRequestHandler(
    logTag: String,
    connect: () -> Unit,
    disconnect: () -> Unit,
    debugLogging: Boolean,
    private val url: () -> Url,
    timeout: Duration,
) : BasePrinterRequestHandler<CentauriRequest.Command, CentauriRequest, CentauriResponse>(
    logTag = logTag,
    timeout = timeout,
    debugLogging = debugLogging,
    connect = connect,
    disconnect = disconnect,
) {

    private val invalidApiKeyCode = 401

    /**
     * Every path throws, hence the Nothing return type. The socket error is matched by its
     * qualified class-name string rather than by type. The user message falls back to the generic
     * localized text unless the exception is a UserMessageException with a message.
     */
    override fun handleRequestError(
        request: CentauriRequest,
        response: CentauriResponse,
        exception: Exception,
        startTime: Instant,
    ): Nothing {
        // The MQTT socket library reports its failures as plain IOExceptions
        if (exception::class.qualifiedName != "io.github.davidepianca98.socket.IOException") {
            throw exception
        }

        // Wrap socket failures as network exceptions
        throw NetworkException(
            url = url().resolve("?requestMethod=${request.method}"),
            cause = exception,
            originalMessage = exception.message ?: "General network exception",
            userMessage = (exception as? UserMessageException)?.userMessage?.toString()
                ?: getString("error___general_network_exception"),
        )
    }

    /**
     * The result text is discarded, so callers learn of a failure only through the thrown
     * exception.
     */
    suspend fun sendElegooRequest(request: CentauriRequest) {
        // Unit responses are not decoded
        sendRequestWithResult(request, false)
    }

    /**
     * The request id is kept so the failure can be tied to its request. raw is an empty JSON
     * object and there is no timestamp.
     */
    override fun createResponse(request: CentauriRequest, exception: Exception) = CentauriResponse(
        requestId = request.id,
        exception = exception,
        raw = "{}",
        timestamp = null,
    )
}
