/*
 * A broken remote connection, raised with a fixed message when the Obico tunnel is not found.
 */
package de.norlevo.octoapp.sharedcommon.exceptions.obico

import de.norlevo.octoapp.sharedcommon.exceptions.RemoteServiceConnectionBrokenException

class ObicoTunnelNotFoundException : RemoteServiceConnectionBrokenException("Obico tunnel not found")
