/*
 * Decodes a JSON object whose values are all objects into a MoonrakerTemperatureStore. The
 * original field names become the keys of a map, and each value is decoded as a Component;
 * serialization is unsupported and throws.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTemperatureStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

internal class MoonrakerTemperatureStoreSerializer : KSerializer<MoonrakerTemperatureStore> {
    override val descriptor = PrimitiveSerialDescriptor("MoonrakerTemperatureStore", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: MoonrakerTemperatureStore) {
        throw UnsupportedOperationException("Can't serializer")
    }

    override fun deserialize(decoder: Decoder): MoonrakerTemperatureStore {
        // Each value is decoded with engineJson rather than decoder.json. A value that is not an
        // object, such as null, throws from jsonObject and aborts the whole store. For example,
        // {"a": {...}, "b": {...}} yields a map with two entries.
        return (decoder as JsonDecoder).decodeJsonElement().jsonObject.map { entry ->
            entry.key to engineJson.decodeFromJsonElement(MoonrakerTemperatureStore.Component.serializer(), entry.value.jsonObject)
        }.toMap().let { MoonrakerTemperatureStore(it) }
    }
}
