package de.norlevo.octoapp.engine.framework.json

import de.norlevo.octoapp.engine.framework.fromEpochSeconds
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * A point in time sent as epoch seconds (whole or with fraction) or as an ISO-8601 string. Written
 * as whole epoch seconds.
 */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("EngineInstant", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Instant {
        val primitive = (decoder as JsonDecoder).decodeJsonElement() as? JsonPrimitive
            ?: throw SerializationException("Expected epoch seconds or ISO-8601 time")
        return primitive.doubleOrNull?.let { Instant.fromEpochSeconds(it) }
            ?: Instant.parse(primitive.content)
    }

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.epochSeconds)
}

/**
 * A point in time as Python's time.time() gives it: epoch seconds with fraction. Written the same
 * way, to the millisecond.
 */
object PythonInstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("PythonInstant", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder) = Instant.fromEpochSeconds(decoder.decodeDouble())

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeDouble(value.toEpochMilliseconds() / 1000.0)
}
