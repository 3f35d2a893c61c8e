/*
 * Reads and writes EnumRoundSummary as a JSON object and rejects any encoder or decoder that is
 * not JSON. On write it builds the object one field at a time. On read it looks keys up, requires
 * kind, trials and correct, and treats any other missing key as null. The sanityCorrect key keeps
 * three states apart: missing, explicit null and a boolean.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object EnumRoundSummarySerializer : KSerializer<EnumRoundSummary> {
    /**
     * Reuses the JsonElement descriptor under the summary's own serial name, because the value is
     * written and read as a raw JSON element.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor(
        "to.raldeto.lattice.engine.EnumRoundSummary",
        JsonElement.serializer().descriptor
    )

    /**
     * Used only when reading roundSpanCi80, since writing builds the array by hand; a list of any
     * length is accepted.
     */
    private val doubles = ListSerializer(Double.serializer())

    override fun serialize(encoder: Encoder, value: EnumRoundSummary) {
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("EnumRoundSummary is written as JSON only")
        json.encodeJsonElement(buildJsonObject {
            put("kind", value.kind)
            // A null Double is written as JSON null, so every numeric key is present on write,
            // unlike sanityCorrect.
            put("roundSpanMedian", value.roundSpanMedian)
            put(
                "roundSpanCi80",
                value.roundSpanCi80?.let { pair ->
                    JsonArray(pair.map { JsonPrimitive(it) })
                } ?: JsonNull
            )
            put("trials", value.trials)
            put("correct", value.correct)
            put("meanAbsError", value.meanAbsError)
            put("signedError", value.signedError)
            // An absent wrapper leaves the key out; a wrapped null writes an explicit null.
            value.sanityCorrect?.let { put("sanityCorrect", it.wrappedValue) }
        })
    }

    override fun deserialize(decoder: Decoder): EnumRoundSummary {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("EnumRoundSummary is read from JSON only")
        val obj = json.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("an enum summary is a JSON object")
        val j = json.json
        // kind, trials and correct must be present; a missing kind throws instead of falling back
        // to the constructor default.
        fun req(key: String) = obj[key]
            ?: throw SerializationException("enum summary without $key")
        // A missing optional key becomes JsonNull, which the nullable serializers decode to null,
        // so an absent key and an explicit null read the same.
        fun opt(key: String): JsonElement = obj[key] ?: JsonNull
        return EnumRoundSummary(
            kind = j.decodeFromJsonElement(String.serializer(), req("kind")),
            roundSpanMedian = j.decodeFromJsonElement(Double.serializer().nullable,
                opt("roundSpanMedian")),
            roundSpanCi80 = j.decodeFromJsonElement(doubles.nullable,
                opt("roundSpanCi80")),
            trials = j.decodeFromJsonElement(Int.serializer(), req("trials")),
            correct = j.decodeFromJsonElement(Int.serializer(), req("correct")),
            meanAbsError = j.decodeFromJsonElement(Double.serializer().nullable,
                opt("meanAbsError")),
            signedError = j.decodeFromJsonElement(Double.serializer().nullable,
                opt("signedError")),
            sanityCorrect = obj["sanityCorrect"]?.let {
                // Only here do absent and null differ: a missing key gives no wrapper, and an
                // explicit null gives a wrapper holding null, which matches what serialize writes.
                Null(j.decodeFromJsonElement(Boolean.serializer().nullable, it))
            }
        )
    }

}
