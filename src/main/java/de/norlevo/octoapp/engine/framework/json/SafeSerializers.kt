package de.norlevo.octoapp.engine.framework.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Reads a value that printers send in several forms. A value that is no primitive or can't be read
 * as the type decodes as null instead of failing the whole object.
 */
abstract class SafePrimitiveSerializer<T : Any>(name: String, kind: PrimitiveKind) : KSerializer<T?> {
    override val descriptor = PrimitiveSerialDescriptor(name, kind)

    protected abstract fun parse(primitive: JsonPrimitive): T?

    override fun deserialize(decoder: Decoder): T? {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return (element as? JsonPrimitive)?.let { parse(it) }
    }

    override fun serialize(encoder: Encoder, value: T?) = when (value) {
        null -> encoder.encodeNull()
        else -> encodeValue(encoder, value)
    }

    protected abstract fun encodeValue(encoder: Encoder, value: T)
}

/**
 * true/false, "true"/"false" (any case), numbers (0 is false) and numeric strings.
 */
object SafeBooleanSerializer : SafePrimitiveSerializer<Boolean>("SafeBoolean", PrimitiveKind.BOOLEAN) {
    override fun parse(primitive: JsonPrimitive) = primitive.booleanOrNull
        ?: primitive.content.lowercase().toBooleanStrictOrNull()
        ?: primitive.doubleOrNull?.let { it != 0.0 }

    override fun encodeValue(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}

/**
 * Numbers and numeric strings; "NaN" and infinities count as odd and give null.
 */
object SafeFloatSerializer : SafePrimitiveSerializer<Float>("SafeFloat", PrimitiveKind.FLOAT) {
    override fun parse(primitive: JsonPrimitive) = primitive.content.trim().toFloatOrNull()?.takeIf { it.isFinite() }

    override fun encodeValue(encoder: Encoder, value: Float) = encoder.encodeFloat(value)
}

/**
 * Numbers and numeric strings; fractions are cut towards zero, so 24.9 gives 24.
 */
object SafeIntSerializer : SafePrimitiveSerializer<Int>("SafeInt", PrimitiveKind.INT) {
    override fun parse(primitive: JsonPrimitive) = primitive.content.trim().let { s ->
        s.toIntOrNull() ?: s.toDoubleOrNull()?.takeIf { it.isFinite() && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }?.toInt()
    }

    override fun encodeValue(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}
