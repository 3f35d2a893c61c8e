/*
 * Converts a TrialRecord to and from JSON by copying its fields into the TrialRecordJson wrapper
 * and back. The response is the one field not copied as is: on write it becomes a JsonElement
 * through TrialResponse.encode, and on read TrialResponse.decode turns it back using the record's
 * mode. Both directions need the Json instance of the current JSON encoder or decoder, so any
 * other format raises SerializationException.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

/** Writes a TrialRecord through [TrialRecordJson], with the response converted by `mode`; JSON formats only. */
public object TrialRecordSerializer : KSerializer<TrialRecord> {
    /**
     * Reuses the wrapper's element layout under the TrialRecord serial name, so the descriptor
     * matches what serialize and deserialize actually write and read.
     */
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        SerialDescriptor("to.raldeto.lattice.engine.TrialRecord", TrialRecordJson.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: TrialRecord) {
        // The Json instance comes from the encoder so that the response is converted with the same
        // Json as the surrounding document.
        val json = (encoder as? JsonEncoder)?.json
            ?: throw SerializationException("TrialRecord is written as JSON only")
        encoder.encodeSerializableValue(
            TrialRecordJson.serializer(),
            TrialRecordJson(
                id = value.id, roundId = value.roundId, sessionId = value.sessionId, profileId = value.profileId,
                mode = value.mode, index = value.index, isPractice = value.isPractice, createdAt = value.createdAt,
                params = value.params, response = TrialResponse.encode(json, value.response),
                rtMs = value.rtMs, timing = value.timing, valid = value.valid,
                invalidReason = value.invalidReason, inputMethod = value.inputMethod, earlyPresses = value.earlyPresses,
            ),
        )
    }

    override fun deserialize(decoder: Decoder): TrialRecord {
        val json = (decoder as? JsonDecoder)?.json
            ?: throw SerializationException("TrialRecord is read from JSON only")
        // The whole wrapper is decoded first, because the raw response can only be turned back
        // into a TrialResponse once its mode is known.
        val w = decoder.decodeSerializableValue(TrialRecordJson.serializer())
        return TrialRecord(
            w.id, w.roundId, w.sessionId, w.profileId, w.mode, w.index, w.isPractice, w.createdAt,
            w.params, TrialResponse.decode(w.mode, json, w.response),
            w.rtMs, w.timing, w.valid, w.invalidReason, w.inputMethod, w.earlyPresses,
        )
    }
}
