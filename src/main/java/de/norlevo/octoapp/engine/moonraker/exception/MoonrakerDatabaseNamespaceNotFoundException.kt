package de.norlevo.octoapp.engine.moonraker.exception

import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import io.ktor.http.Url

/**
 * Moonraker has no database namespace of the name asked for, e.g. no "fluidd" namespace where
 * Fluidd was never opened.
 */
class MoonrakerDatabaseNamespaceNotFoundException(message: String, code: Int, url: Url) : PrinterApiException(
    httpUrl = url,
    httpStatusCode = code,
    raw = message,
    message = message,
)
