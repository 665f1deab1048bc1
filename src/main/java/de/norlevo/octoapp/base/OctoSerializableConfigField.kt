/*
 * Decodes a JSON config string into a typed value with a lenient Json instance, falling back to
 * the given default and logging when the text is empty or fails to decode.
 */
package de.norlevo.octoapp.base

import io.github.aakira.napier.Napier
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

abstract class OctoSerializableConfigField<T>(
    val key: String,
    val default: T
) {

    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        // Unknown keys are skipped, and coercion lets nulls or unknown enum values fall back to
        // property defaults.
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * This reified T shadows the class's T.
     */
    inline fun <reified T> parse(text: String, default: T) = try {
        json.decodeFromString(json.serializersModule.serializer<T>(), text)
    } catch (e: Exception) {
        Napier.e("Failed to deserialize: $text", e, tag = "OctoSerializableConfigField")
        default
    }

    // Reads the raw config string for this field and decodes it, falling back to the default if empty or invalid
    fun readValue(serializer: DeserializationStrategy<T>): T {
        // Empty stored text returns the default before any decode is tried.
        val raw = OctoConfig.get(object : OctoConfigField<String>(key, "") {}).takeIf { it.isNotEmpty() } ?: return default
        var value: T? = default
        try {
            value = json.decodeFromString(serializer, raw)
        } catch (e: Exception) {
            Napier.e(tag = "OctoSerializableConfigField", message = "Failed to deserialize: $raw", throwable = e)
        }
        // A successful decode to null also yields the default.
        return value ?: default
    }
}
