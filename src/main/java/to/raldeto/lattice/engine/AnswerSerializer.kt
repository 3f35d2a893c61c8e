/*
 * Converts an Answer to and from one JSON element, leaving encoding of the inner value to the
 * wrapped serializer and using the JSON format of the encoder or decoder it runs in. Only JSON
 * encoders and decoders are accepted; any other format throws before anything is read or written.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull

/**
 * The Answer wire grammar: a given value is the bare value, an unknown answer is `null`,
 * and a timeout is never written — the containing record must leave it out.
 */
@Suppress("UNCHECKED_CAST")
public class AnswerSerializer<T>(private val inner: KSerializer<T>) : KSerializer<Answer<T>> {
    /**
     * Reuses the JsonElement descriptor under the Answer name, since the wire value is either null
     * or whatever element the inner serializer produces.
     */
    override val descriptor: SerialDescriptor =
        SerialDescriptor("to.raldeto.lattice.engine.Answer", JsonElement.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: Answer<T>) {
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("Answer is written as JSON only")
        when (value) {
            Answer.Timeout -> throw SerializationException(
                "a timed-out answer is left out of its record, not written",
            )
            Answer.Unknown -> json.encodeJsonElement(JsonNull)
            is Answer.Value -> json.encodeJsonElement(json.json.encodeToJsonElement(inner, value.value))
        }
    }

    override fun deserialize(decoder: Decoder): Answer<T> {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("Answer is read from JSON only")
        val element = json.decodeJsonElement()
        // Any JSON null becomes Unknown, so with a nullable T, Value(null) is written as null but
        // read back as Unknown.
        return if (element is JsonNull) Answer.Unknown as Answer<T>
        else Answer.Value(json.json.decodeFromJsonElement(inner, element))
    }
}
