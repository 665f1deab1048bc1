/*
 * Builds a JSON-RPC request: params use a custom serializer, the protocol version is fixed, and
 * each instance takes the next id when it is constructed.
 */
package de.norlevo.octoapp.engine.moonraker.dto.framework

import de.norlevo.octoapp.engine.moonraker.dto.params.MoonrakerRpcParams
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerRpcParamsSerializer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerRpcRequest<out Params : MoonrakerRpcParams>(
    @Serializable(with = MoonrakerRpcParamsSerializer::class) val params: Params?,
    val method: String,
) {
    @SerialName("jsonrpc")
    val jsonRpc: String = "2.0"

    // Every request gets a fresh id from the shared counter
    val id: Int = counter.updateAndGet { it + 1 }

    companion object {
        /**
         * Starts at 0, so the first request gets id 1; updateAndGet's compare-and-set loop keeps
         * ids distinct across threads.
         */
        private val counter = MutableStateFlow(0)
    }
}
