/*
 * Suppressed illegal-state error for a file the printer has not cached, with a fixed English
 * message and a localized userMessage resolved at construction.
 */
package de.norlevo.octoapp.engine.bambu.exceptions

import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.utils.getString

class FileNotCachedException : SuppressedIllegalStateException("File not cached by printer"), UserMessageException {

    override val userMessage = getString("error___bambu___file_not_cached")

}
