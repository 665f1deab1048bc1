/*
 * Suspending predicate that matches an unparsed RPC response to a single request by comparing
 * their ids; the string in the pair is ignored, and any other id yields false.
 */
package de.norlevo.octoapp.engine.moonraker.connection

import de.norlevo.octoapp.engine.moonraker.dto.framework.MoonrakerRpcRequest
import de.norlevo.octoapp.engine.moonraker.dto.incoming.MoonrakerUnparsedRpcResponse
import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams

internal class SendRequestIdMatcher(private val request: MoonrakerRpcRequest<MoonrakerRpcParams>) : suspend (Pair<MoonrakerUnparsedRpcResponse, String>) -> Boolean by { (response, _) ->
    response.id == request.id
}
