/*
 * Deserializes a JSON-RPC reply into just its protocol version, an optional request id and an
 * optional error.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerUnparsedRpcResponse(
    @SerialName("jsonrpc") val jsonRpc: String,
    val id: Int? = null,
    val error: Error? = null,
) : MoonrakerIncomingMessage {
    /**
     * Present only when the reply carries an error object.
     */
    @Serializable
    data class Error(
        val code: Int,
        val message: String,
    )
}
