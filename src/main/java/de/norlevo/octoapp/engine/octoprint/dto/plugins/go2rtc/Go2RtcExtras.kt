/*
 * Optional go2rtc stream settings; each field becomes null when absent from decoded input.
 */
package de.norlevo.octoapp.engine.octoprint.dto.plugins.go2rtc

import kotlinx.serialization.Serializable

@Serializable
data class Go2RtcExtras(
    val stream: String? = null,
    val streamRatio: String? = null,
    val streamTimeout: Float? = null,
)
