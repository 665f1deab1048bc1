package de.norlevo.octoapp.base.exceptions

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.sharedcommon.exceptions.UserMessageException

/**
 * The saved setup of [instance] no longer works. When [needsRepair] the user has to sign in to the
 * printer again; a [cause] of RemoteServiceConnectionBrokenException asks to set up remote access
 * again.
 */
class BrokenSetupException(
    cause: Throwable,
    override val userMessage: String,
    val instance: PrinterConfigurationV3,
    val needsRepair: Boolean,
) : IllegalStateException(userMessage, cause), UserMessageException
