/*
 * Adapts the shared printer request handler to Bambu requests and responses, with String as the
 * key type. The base class receives the log tag, timeout, logging flag and the connect and
 * disconnect callbacks. This subclass adds only two things: it turns a request and an exception
 * into a response, and it converts errors into thrown exceptions. For socket IO failures, the
 * thrown NetworkException carries the current printer URL with the request method appended as a
 * query parameter.
 */
package de.norlevo.octoapp.engine.bambu.connection

import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuResponse
import de.norlevo.octoapp.engine.framework.connection.BasePrinterRequestHandler
import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.http.framework.resolve
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * The url is a function, not a stored value, so the address put into a NetworkException is the one
 * it returns when the error is handled.
 */
class BambuRequestHandler(
    logTag: String,
    connect: () -> Unit,
    disconnect: () -> Unit,
    debugLogging: Boolean,
    private val url: () -> Url,
    timeout: Duration
) : BasePrinterRequestHandler<String, BambuRequest, BambuResponse>(logTag, timeout, debugLogging, connect, disconnect) {

    private val invalidApiKeyCode = 401

    /**
     * Never returns. Matching is on the exact class name, so subclasses of that socket IOException
     * are rethrown unwrapped. Socket IO failures are wrapped into a NetworkException, everything
     * else is rethrown as is.
     */
    override fun handleRequestError(
        request: BambuRequest,
        response: BambuResponse,
        exception: Exception,
        startTime: Instant,
    ): Nothing = when (exception::class.qualifiedName) {
        "io.github.davidepianca98.socket.IOException" -> throw NetworkException(
            userMessage = (exception as? UserMessageException)?.userMessage?.toString() ?: getString("error___general_network_exception"),
            url = url().resolve("?requestMethod=${request.method}"),
            cause = exception,
            originalMessage = exception.message ?: "General network exception"
        )

        else -> throw exception
    }

    /**
     * The response keeps the request's id and uses an empty JSON object as its raw body.
     */
    override fun createResponse(request: BambuRequest, exception: Exception) = BambuResponse(
        requestId = request.id,
        exception = exception,
        raw = "{}"
    )
}
