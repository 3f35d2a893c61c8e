package to.raldeto.lattice.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/** Bridges [JSONValue] to the built-in `JsonElement` serializer by round-tripping
 *  through a single explicit conversion, so encoding `JSONValue` IS encoding
 *  `JsonElement` — the tree arrives on the wire as a single JSON document. */
object JSONValueSerializer : KSerializer<JSONValue> {
    /**
     * Reuses JsonElement's descriptor under its own serial name, so both types share one shape.
     */
    override val descriptor = SerialDescriptor("to.raldeto.lattice.engine.JSONValue", JsonElement.serializer().descriptor)
    /**
     * Delegates to the JsonElement serializer, which works only with the Json format's encoder and
     * decoder.
     */
    override fun serialize(encoder: Encoder, value: JSONValue) =
        encoder.encodeSerializableValue(JsonElement.serializer(), JSONValue.toElement(value))
    override fun deserialize(decoder: Decoder): JSONValue =
        JSONValue.fromElement(decoder.decodeSerializableValue(JsonElement.serializer()))
}
