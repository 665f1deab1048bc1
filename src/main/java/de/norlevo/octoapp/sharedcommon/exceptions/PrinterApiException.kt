package de.norlevo.octoapp.sharedcommon.exceptions

import io.ktor.http.Url
import java.io.IOException

/**
 * The printer answered [httpUrl] with the error [httpStatusCode] and the body [raw]. [message] is
 * a text for the user, when the printer or the engine gave one.
 */
open class PrinterApiException(
    val httpUrl: Url,
    httpStatusCode: Int,
    raw: String,
    message: String? = null,
) : IOException("Received unexpected response code $httpStatusCode from $httpUrl: ${message ?: raw}") {
    val responseCode = httpStatusCode
    val body = raw
    val userFacingMessage = message
}
