/*
 * Suppressed illegal-state error for missing printer storage. isUsb picks the localized
 * userMessage: the USB-drive string when true, the SD-card string by default.
 */
package de.norlevo.octoapp.engine.bambu.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.utils.getString

class NoBambuLabSdCardException(isUsb: Boolean = false) : SuppressedIllegalStateException(), UserMessageException {
    override val userMessage: CharSequence = getString(
        if (isUsb) "error___bambu___missing_usb_drive" else "error___bambu___missing_sd_card"
    )
}
