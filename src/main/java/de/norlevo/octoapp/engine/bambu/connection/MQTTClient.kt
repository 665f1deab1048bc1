/*
 * Declares MQTT operations for subscribing to topics, publishing, running and disconnecting.
 */
package de.norlevo.octoapp.engine.bambu.connection

internal interface MQTTClient {

    suspend fun subscribe(topic: String, onlyOnce: Boolean)
    suspend fun publish(topic: String, payload: String)
    fun disconnect()
    suspend fun run()
}
