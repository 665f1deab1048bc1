/*
 * Holds one database entry: an optional key and namespace, plus a JSON object value that stays
 * undecoded until requested.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.engineJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

@Serializable
data class MoonrakerDatabaseItem(
    val key: String? = null,
    val namespace: String? = null,
    val value: JsonObject
) {
    /**
     * Finds T's serializer through engineJson's serializers module, so contextual types registered
     * there can decode too.
     */
    inline fun <reified T> parseValue(): T = engineJson.decodeFromJsonElement(engineJson.serializersModule.serializer<T>(), value)
}
