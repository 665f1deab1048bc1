/*
 * Holds one MQTT message: its topic, text payload and numeric timestamp.
 */
package de.norlevo.octoapp.engine.centauri2.connection

data class MqttPublish(
    val topic: String,
    val payload: String,
    val timestamp: Long,
)
