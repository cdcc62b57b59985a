/*
 * Serializes BodyType as a plain string primitive, writing each value's wireName and reading it
 * back through BodyType.fromWireName.
 */
package com.calrolin.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stores [BodyType] as its wire name string. */
object BodyTypeSerializer : KSerializer<BodyType> {
    /**
     * Declaring the STRING kind lets formats write a bare string instead of an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.calrolin.model.BodyType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BodyType) {
        // The round trip depends on fromWireName accepting every wireName written here.
        encoder.encodeString(value.wireName)
    }

    override fun deserialize(decoder: Decoder): BodyType = BodyType.fromWireName(decoder.decodeString())
}
