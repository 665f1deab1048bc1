/*
 * Suppressed illegal-state error for file access through OctoEverywhere: the English text becomes
 * the exception message, while userMessage holds a localized string.
 */
package de.norlevo.octoapp.engine.bambu.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.utils.getString

class FileAccessViaOctoEverywhereException : SuppressedIllegalStateException("File access attempted via OctoEverywhere"),
    UserMessageException {
    override val userMessage = getString("error___bambu___file_access_via_octoeverywhere")
}
