package de.norlevo.octoapp.sharedcommon.exceptions

/**
 * An exception carrying a text that can be shown to the user as it is.
 */
interface UserMessageException {
    val userMessage: CharSequence
}
