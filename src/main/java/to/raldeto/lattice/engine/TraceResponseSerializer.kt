/*
 * Converts a TraceResponse to and from a JSON object holding one `reported` field, and refuses any
 * other format. Writing builds the object with encodeStringAnswer, and reading hands the parsed
 * object to decodeStringAnswer, so neither method walks the descriptor.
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

/**
 * [TraceResponse]'s wire form — an object whose `reported` is a String answer. JSON only.
 */
object TraceResponseSerializer : KSerializer<TraceResponse> {

    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("to.raldeto.lattice.engine.TraceResponse") {
            // Declared optional and nullable, so tools that read the descriptor do not treat
            // `reported` as required.
            element("reported", String.serializer().nullable.descriptor, isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: TraceResponse) {
        // The JSON-specific encoder is needed because the body is built as a JsonElement, so any
        // other format throws SerializationException.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("TraceResponse is written as JSON only")
        jsonEncoder.encodeJsonElement(buildJsonObject { encodeStringAnswer("reported", value.reported) })
    }

    override fun deserialize(decoder: Decoder): TraceResponse {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("TraceResponse is read from JSON only")
        // An array, primitive or JSON null here is rejected before any field is read.
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("a Trace response is an object")
        return TraceResponse(obj.decodeStringAnswer("reported"))
    }
}
