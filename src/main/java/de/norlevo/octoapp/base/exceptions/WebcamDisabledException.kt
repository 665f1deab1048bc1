package de.norlevo.octoapp.base.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException

/**
 * The webcam can't be shown as set up (for example no snapshots for the data saver); retrying
 * does not help, so the user is only told why.
 */
class WebcamDisabledException(override val userMessage: CharSequence) : SuppressedIllegalStateException(userMessage.toString()), UserMessageException
