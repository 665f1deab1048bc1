/*
 * Serializable RPC parameters that switch a named device on or off; over HTTP they use POST and
 * are never a URL query.
 */
package de.norlevo.octoapp.engine.moonraker.dto.params

import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerPostDeviceParams(
    val device: String,
    val action: Action,
) : MoonrakerRpcParams {
    override val httpRequestMethod get() = HttpMethod.Post
    override val representableAsUrlQueryOnHttp get() = false

    @Serializable
    enum class Action {
        /**
         * Each action serializes as lowercase "on" or "off", not as its constant name.
         */
        @SerialName("on")
        ON,

        @SerialName("off")
        OFF,
    }
}
