/*
 * Turns an error code returned by the printer into an API exception. The code itself fills the
 * HTTP status slot, and the message comes from a fixed lookup table.
 */
package de.norlevo.octoapp.engine.centauri2.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.PrinterApiException
import io.ktor.http.Url

/**
 * errorCode stays public so callers can branch on the exact printer code rather than parse the
 * message text.
 */
class Centauri2ProtocolException(
    val errorCode: Int,
    methodName: String,
    raw: String,
    webUrl: Url,
) : PrinterApiException(
    raw = raw,
    httpStatusCode = errorCode,
    httpUrl = webUrl,
    message = errorMessage(errorCode),
) {
    companion object {
        /**
         * Branches are constant matches, so their order does not matter. Unlisted codes fall
         * through to a generic text; for example, 1014 gives "Printer returned error code 1014."
         */
        fun errorMessage(code: Int): String = when (code) {
            1000 -> "Authentication failed. Check your access code."
            1001 -> "Unknown command sent to printer."
            1002 -> "Cannot access folder on printer."
            1003 -> "Invalid parameter sent to printer."
            1004 -> "Cannot write file. Check printer disk space."
            1005 -> "Token refresh failed. Please re-authenticate."
            1006 -> "MOS update failed."
            1007 -> "Cannot delete file."
            1008 -> "No data returned from printer."
            1009 -> "Printer is busy printing or processing a file. Please wait and try again."
            1010 -> "No active print job."
            1011 -> "File copy failed. Check printer disk space."
            1012 -> "Print task not found."
            1013 -> "Internal printer database error."
            1021 -> "Print file not found on printer. Please upload the file first."
            1026 -> "Bed leveling data missing. Please run bed leveling first."
            1211 -> "Filament runout detected."
            1015 -> "Thumbnail not found."
            1016 -> "Failed to decode thumbnail."
            9000 -> "File upload offset mismatch. Please restart the upload."
            9001 -> "Cannot open file on printer."
            9002 -> "File write error. Check printer disk space."
            9003 -> "File seek failed on printer."
            9004 -> "File checksum mismatch. Please try uploading again."
            9005 -> "Nothing to cancel."
            9006 -> "Cancel failed."
            9007 -> "Path not found on printer."
            9008 -> "Internal printer system error."
            // Shares its text with 1211, so both codes read the same to the user.
            109 -> "Filament runout detected."
            else -> "Printer returned error code $code."
        }
    }
}
