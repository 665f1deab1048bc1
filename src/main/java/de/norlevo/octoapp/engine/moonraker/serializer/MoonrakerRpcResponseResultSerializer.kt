/*
 * Decodes the body of a Moonraker JSON-RPC response into the requested Result class by reading
 * only its "result" field and choosing a deserializer by the target KClass. Temperature stores and
 * G-code message lists go through their own custom serializers. The two file list types are
 * decoded as plain lists and then passed through wrap(). Every other class uses the serializer
 * looked up from its KClass. Any decoding failure is logged with the type and the raw JSON, then
 * rethrown, so callers still get the original exception.
 */
package de.norlevo.octoapp.engine.moonraker.serializer

import de.norlevo.octoapp.engine.framework.json.engineJson
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileReference
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileReferenceList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileRoot
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerFileRootList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerGcodeMessageList
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerTemperatureStore
import de.norlevo.octoapp.engine.moonraker.dto.wrap
import io.github.aakira.napier.Napier
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

/**
 * The branch is picked by exact class equality, so a subclass of one of the special-cased types
 * falls through to the generic branch.
 */
internal class MoonrakerRpcResponseResultSerializer<Result : Any>(
    private val type: KClass<Result>,
) : DeserializationStrategy<Result> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoonrakerRpcRequest.Params", PrimitiveKind.STRING)

    @OptIn(InternalSerializationApi::class)
    override fun deserialize(decoder: Decoder): Result {
        // Works only with the Json format, because any other decoder fails this cast; sibling
        // fields next to "result" are read but never used.
        val resultField = (decoder as JsonDecoder).decodeJsonElement().jsonObject

        // This throw sits outside the try block, so a missing field is not logged.
        val resultFieldValue = resultField["result"] ?: error("Missing field 'result'")

        return try {
            when (type) {
                MoonrakerTemperatureStore::class -> {
                    engineJson.decodeFromJsonElement(MoonrakerTemperatureStoreSerializer(), resultFieldValue) as Result
                }

                MoonrakerGcodeMessageList::class -> {
                    engineJson.decodeFromJsonElement(MoonrakerGcodeMessageListSerializer(), resultFieldValue) as Result
                }

                // On the wire this is a bare JSON array; it is decoded element by element, and the
                // output of wrap() is cast to the requested type.
                MoonrakerFileReferenceList::class -> {
                    engineJson.decodeFromJsonElement(ListSerializer(MoonrakerFileReference.serializer()), resultFieldValue)
                        .wrap() as Result
                }

                MoonrakerFileRootList::class -> {
                    engineJson.decodeFromJsonElement(ListSerializer(MoonrakerFileRoot.serializer()), resultFieldValue).wrap() as Result
                }

                else -> {
                    // Looks up the serializer from the class at runtime; a class without one
                    // throws inside the try, so the failure is logged.
                    engineJson.decodeFromJsonElement(type.serializer(), resultFieldValue)
                }
            }
        } catch (e: Exception) {
            Napier.e(tag = "MoonrakerRpcResponseResultSerializer", message = "Failed to deserialize: $type from $resultFieldValue", throwable = e)
            throw e
        }
    }
}
