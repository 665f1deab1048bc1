package de.norlevo.octoapp.sharedcommon.exceptions

import java.io.IOException

/**
 * The remote access service (a tunnel to the printer) can't reach the printer any more; the user
 * has to set up remote access again.
 */
open class RemoteServiceConnectionBrokenException(message: String) : IOException(message)
