/*
 * Reports the printer as busy through the generic API exception, with fixed status 501, an empty
 * raw body and a localized message.
 */
package de.norlevo.octoapp.engine.centauri2.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url

class Centauri2PrinterBusyException(
    httpUrl: Url,
) : PrinterApiException(
    httpStatusCode = 501,
    httpUrl = httpUrl,
    raw = "",
    message = getString("error___elegoo___printer_busy"),
)
