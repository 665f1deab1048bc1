package de.norlevo.octoapp.base.ext

import de.norlevo.octoapp.base.logging.SensitiveDataMask
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException
import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * The message for the user: that of the first exception in the cause chain that has one, else a
 * general one.
 */
fun Throwable.composeErrorMessage(): CharSequence = generateSequence(this) { it.cause }
    .firstNotNullOfOrNull { (it as? UserMessageException)?.userMessage }
    ?: getString("error_general")

/**
 * Each exception of the cause chain with its message, masked for sharing.
 */
fun Throwable.composeMessageStack(): CharSequence = generateSequence(this) { it.cause }.joinToString("\n\n") {
    SensitiveDataMask.mask("${it::class.simpleName}: ${it.message}")
}
