/*
 * Pairs an MQTT topic with an optional payload and a Long timestamp.
 */
package de.norlevo.octoapp.engine.bambu.connection

internal data class MqttPublish(
    val topic: String,
    val payload: String?,
    val timestamp: Long
)
