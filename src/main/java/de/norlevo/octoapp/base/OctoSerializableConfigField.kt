package de.norlevo.octoapp.base

import io.github.aakira.napier.Napier
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

abstract class OctoSerializableConfigField<T>(
    val key: String,
    val default: T
) {

    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true
        // Coerces null or unknown enum values to declared property defaults.
        coerceInputValues = true
    }

    /**
     * Any decode Exception is logged with the text and answered with default, never rethrown.
     */
    inline fun <reified T> parse(text: String, default: T) = try {
        json.decodeFromString(json.serializersModule.serializer<T>(), text)
    } catch (e: Exception) {
        Napier.e("Failed to deserialize: $text", e, tag = "OctoSerializableConfigField")
        default
    }

}
