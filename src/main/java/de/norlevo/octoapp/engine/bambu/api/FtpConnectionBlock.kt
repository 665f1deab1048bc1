/*
 * Adds an extension on BambuFilesApi that opens a new FTP session to the printer's host on the
 * Bambu FTP port, authenticating with the configured access code. It runs a caller block against
 * the session handler and returns the block's result. Only the Gcode origin is accepted, and URLs
 * routed through OctoEverywhere are refused before connecting.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.bambu.Constants
import de.norlevo.octoapp.engine.bambu.connection.BambuFtpClient
import de.norlevo.octoapp.engine.bambu.exceptions.FileAccessViaOctoEverywhereException
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl

// Opens a fresh FTP connection to the printer and runs the block with its handler
internal suspend fun <T> BambuFilesApi.ftpConnectionBlock(
    headers: UrlWithHeaders,
    origin: FileOrigin,
    block: suspend (BambuFtpClient.Handler) -> T,
) = if (origin == FileOrigin.Gcode) {
    // File access is refused with a dedicated exception when the URL goes through OctoEverywhere.
    if (headers.url.isOctoEverywhereUrl()) {
        throw FileAccessViaOctoEverywhereException()
    }
    // The post-increment gives each connection its own log tag suffix: with the counter at 0, the
    // first connection logs as "<logTag>/0" and the next as "<logTag>/1".
    BambuFtpClient(
        host = headers.url.host,
        port = Constants.BambuFtpPort,
        user = "bblp",
        accessToken = connection.settings.accessCode,
        logTag = "${connection.settings.general.logTag}/${ftpConnectionCounter++}",
        connectTimeout = connection.settings.general.timeouts.connectionTimeout,
    ).connect {
        // The handler is the receiver here and is passed on to the block.
        block(this)
    }
} else {
    // Any origin other than Gcode is rejected before a connection is opened.
    throw IllegalArgumentException("Only Gcode supported")
}
