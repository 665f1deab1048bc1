/*
 * Network error tied to the given printer URL, passing a localized message, its class name and a
 * help page address to NetworkException.
 */
package de.norlevo.octoapp.engine.bambu.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.ktor.http.Url

class BambuDevModeRequiredException(webUrl: Url) : NetworkException(
    getString("error___bambu___dev_mode_required"),
    webUrl,
    null,
    "BambuDevModeRequiredException",
    "https://app.example/help/item?id=bambu_dev_mode",
)
