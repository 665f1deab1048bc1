package de.norlevo.octoapp.sharedcommon.exceptions

import io.ktor.http.Url
import java.io.IOException

/**
 * A failed exchange with [url]. The user sees [userMessage]; [originalMessage] is the technical
 * text for logs. [learnMoreLink] points to a help page about the problem, if there is one.
 */
open class NetworkException(
    override val userMessage: String,
    val url: Url,
    cause: Throwable? = null,
    originalMessage: String? = null,
    val learnMoreLink: String? = null,
) : IOException(originalMessage ?: userMessage, cause), UserMessageException
