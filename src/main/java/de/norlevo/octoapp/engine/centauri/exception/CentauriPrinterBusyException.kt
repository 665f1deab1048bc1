/*
 * Exception for a printer call that failed because the Elegoo printer reported it is busy,
 * carrying the URL, status, raw body and a localized message.
 */
package de.norlevo.octoapp.engine.centauri.exception

import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url

class CentauriPrinterBusyException(body: String, responseCode: Int, httpUrl: Url) : PrinterApiException(
    httpUrl = httpUrl,
    httpStatusCode = responseCode,
    raw = body,
    message = getString("error___elegoo___printer_busy")
)
