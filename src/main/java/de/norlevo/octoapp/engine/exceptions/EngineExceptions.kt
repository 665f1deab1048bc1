package de.norlevo.octoapp.engine.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url
import java.io.IOException

/**
 * A websocket that stopped delivering messages.
 */
class WebsocketDeadException(message: String) : IOException(message)

/**
 * The printer at [webUrl] refused the API key or access code. [serialNumber] names the printer
 * when it is known.
 */
class InvalidApiKeyException(
    val webUrl: Url,
    val serialNumber: String? = null,
) : NetworkException(
    userMessage = getString("error___invalid_api_key"),
    url = webUrl,
    originalMessage = "Invalid API key for $webUrl",
)

/**
 * The printer rejected a G-code; [message] is its reason, when it gave one.
 */
class GcodeExecutionFailedException(message: String?) : IllegalStateException(message), UserMessageException {
    override val userMessage: CharSequence = message ?: getString("error___gcode_execution_failed")
}

/**
 * A move beyond the printer's axis limits.
 */
class MoveOutOfRangeException : IllegalArgumentException("Move out of range"), UserMessageException {
    override val userMessage: CharSequence = getString("error___move_out_of_range")
}

/**
 * The printer at [httpUrl] is not ready to take commands (HTTP 500).
 */
class PrinterNotOperationalException(httpUrl: Url) : PrinterApiException(
    httpUrl = httpUrl,
    httpStatusCode = 500,
    raw = "",
    message = getString("error___printer_not_operational"),
)
