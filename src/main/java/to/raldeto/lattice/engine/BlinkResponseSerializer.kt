/*
 * Converts a Blink response to and from a JSON object, and throws SerializationException under any
 * non-JSON format. Writing builds the object field by field through encodeStringAnswer. Reading
 * takes the whole element at once and pulls each field out by name with decodeStringAnswer.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Reads and writes a Blink response as a JSON object with two optional answer fields. */
public object BlinkResponseSerializer : KSerializer<BlinkResponse> {
    /**
     * The descriptor lists both fields as optional nullable strings, but serialize and deserialize
     * never go through it element by element; they exchange one whole JSON element instead.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("to.raldeto.lattice.engine.BlinkResponse") {
        element("t1Reported", String.serializer().nullable.descriptor, isOptional = true)
        element("t2Reported", String.serializer().nullable.descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: BlinkResponse) {
        // This is a cast, not a format check, so any encoder that is not a JsonEncoder ends in the
        // exception.
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("BlinkResponse is written as JSON only")
        json.encodeJsonElement(
            buildJsonObject {
                encodeStringAnswer("t1Reported", value.t1Reported)
                encodeStringAnswer("t2Reported", value.t2Reported)
            },
        )
    }

    override fun deserialize(decoder: Decoder): BlinkResponse {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("BlinkResponse is read from JSON only")
        // Decoding the whole element first lets each field be looked up by name; an array, a
        // primitive or a JSON null is rejected here.
        val obj = json.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("a Blink response is an object")
        return BlinkResponse(
            t1Reported = obj.decodeStringAnswer("t1Reported"),
            t2Reported = obj.decodeStringAnswer("t2Reported"),
        )
    }
}
