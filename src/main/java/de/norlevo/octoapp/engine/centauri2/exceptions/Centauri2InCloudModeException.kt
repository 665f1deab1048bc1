/*
 * Network error for a printer in cloud mode, carrying a localized message and the printer's web
 * URL.
 */
package de.norlevo.octoapp.engine.centauri2.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url

class Centauri2InCloudModeException(
    webUrl: Url,
) : NetworkException(
    userMessage = getString("error___centauri2_cloud_mode"),
    url = webUrl
)
