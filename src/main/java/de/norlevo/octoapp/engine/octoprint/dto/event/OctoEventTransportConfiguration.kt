/*
 * Serializable settings bundling a subscription and a throttle; either may be left out and then
 * falls back to its type's default instance.
 */
package de.norlevo.octoapp.engine.octoprint.dto.event

import kotlinx.serialization.Serializable

@Serializable
data class OctoEventTransportConfiguration(
    val subscription: OctoEventTransportSubscription = OctoEventTransportSubscription(),
    val throttle: OctoEventTransportThrottle = OctoEventTransportThrottle(),
)
