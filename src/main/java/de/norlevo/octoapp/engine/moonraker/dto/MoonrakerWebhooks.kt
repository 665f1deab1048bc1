/*
 * Models the webhooks part of a Moonraker status update: a state and its message, each null when
 * absent from the JSON, with newer values merged over older ones.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class MoonrakerWebhooks(
    val state: State? = null,
    @SerialName("state_message")
    val stateMessage: String? = null,
) : MoonrakerStatusItem {
    /**
     * Fields missing from this update are taken from previous; if previous is another item type,
     * the safe cast gives null and missing fields stay null.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = (previous as? MoonrakerWebhooks).let {
        MoonrakerWebhooks(
            state = state ?: it?.state,
            stateMessage = stateMessage ?: it?.stateMessage
        )
    }

    @kotlinx.serialization.Serializable
    enum class State {
        @SerialName("ready")
        Ready,

        @SerialName("shutdown")
        Shutdown,

        @SerialName("startup")
        Startup,

        @SerialName("error")
        Error,

        @SerialName("other")
        Other
    }
}
