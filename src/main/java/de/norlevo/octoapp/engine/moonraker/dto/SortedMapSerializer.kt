/*
 * Serializes a map of power-device statuses keyed by name, so that decoded maps always come back
 * ordered by key.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Both directions use the standard String-to-Status map serializer; decoding then orders the
 * entries by key.
 */
internal class SortedMapSerializer : KSerializer<Map<String, MoonrakerPowerDevices.Status>> {
    private val delegate = MapSerializer(String.serializer(), MoonrakerPowerDevices.Status.serializer())
    override val descriptor: SerialDescriptor get() = delegate.descriptor
    /**
     * toMap keeps the order of the sorted pairs, so a map decoded as {psu, light} iterates as
     * light, then psu.
     */
    override fun deserialize(decoder: Decoder): Map<String, MoonrakerPowerDevices.Status> =
        delegate.deserialize(decoder).toList().sortedBy { it.first }.toMap()
    /**
     * Encoding writes entries in the map's current iteration order and does not sort.
     */
    override fun serialize(encoder: Encoder, value: Map<String, MoonrakerPowerDevices.Status>) =
        delegate.serialize(encoder, value)
}
