/*
 * Converts each mode's trial answer to and from JSON and supplies the answer a timed-out trial
 * records. Decoding needs the mode, because the JSON element itself does not say which response
 * type it holds. Encoding goes by the response's runtime type instead. Both `when` expressions
 * cover every case, so a new ModeId value or a new TrialResponse subtype needs a branch in each.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * One trial's response to any mode. Each implementation carries the answer
 * shape of its mode; [Companion] maps every shape to and from JSON.
 */
sealed interface TrialResponse {
    companion object {
        /**
         * The serializer is chosen from the mode alone, so the element must have been written for
         * that mode's shape. If it was not, the given Json decoder decides whether decoding fails
         * or reads the fields loosely.
         */
        fun decode(mode: ModeId, json: Json, element: JsonElement): TrialResponse = when (mode) {
            ModeId.SIFI -> json.decodeFromJsonElement(SifiResponse.serializer(), element)
            ModeId.MERGE -> json.decodeFromJsonElement(MergeResponse.serializer(), element)
            ModeId.HOLD -> json.decodeFromJsonElement(HoldResponse.serializer(), element)
            ModeId.INSPECT -> json.decodeFromJsonElement(InspectResponse.serializer(), element)
            ModeId.OSM -> json.decodeFromJsonElement(OsmResponse.serializer(), element)
            ModeId.ORDER -> json.decodeFromJsonElement(OrderResponse.serializer(), element)
            ModeId.PACE -> json.decodeFromJsonElement(PaceResponse.serializer(), element)
            ModeId.BEAT -> json.decodeFromJsonElement(BeatResponse.serializer(), element)
            ModeId.TRACE -> json.decodeFromJsonElement(TraceResponse.serializer(), element)
            ModeId.BIND -> json.decodeFromJsonElement(BindResponse.serializer(), element)
            ModeId.BLINK -> json.decodeFromJsonElement(BlinkResponse.serializer(), element)
            ModeId.ENUM -> json.decodeFromJsonElement(EnumResponse.serializer(), element)
            ModeId.SRT -> json.decodeFromJsonElement(SrtResponse.serializer(), element)
            // These four modes share OneTwoResponse, so an encoded element from any of them
            // decodes under any of the others, and the mode cannot be recovered from the JSON.
            ModeId.GAP, ModeId.FLICKER, ModeId.HAPTIC_LEFT, ModeId.HAPTIC_RIGHT ->
                json.decodeFromJsonElement(OneTwoResponse.serializer(), element)
            ModeId.SYNC -> json.decodeFromJsonElement(SyncResponse.serializer(), element)
        }

        /**
         * No mode is taken here, so a caller that wants to decode the result later must store the
         * mode alongside the element.
         */
        fun encode(json: Json, response: TrialResponse): JsonElement = when (response) {
            is SifiResponse -> json.encodeToJsonElement(SifiResponse.serializer(), response)
            is MergeResponse -> json.encodeToJsonElement(MergeResponse.serializer(), response)
            is HoldResponse -> json.encodeToJsonElement(HoldResponse.serializer(), response)
            is InspectResponse -> json.encodeToJsonElement(InspectResponse.serializer(), response)
            is OsmResponse -> json.encodeToJsonElement(OsmResponse.serializer(), response)
            is OrderResponse -> json.encodeToJsonElement(OrderResponse.serializer(), response)
            is PaceResponse -> json.encodeToJsonElement(PaceResponse.serializer(), response)
            is BeatResponse -> json.encodeToJsonElement(BeatResponse.serializer(), response)
            is TraceResponse -> json.encodeToJsonElement(TraceResponse.serializer(), response)
            is BindResponse -> json.encodeToJsonElement(BindResponse.serializer(), response)
            is BlinkResponse -> json.encodeToJsonElement(BlinkResponse.serializer(), response)
            is EnumResponse -> json.encodeToJsonElement(EnumResponse.serializer(), response)
            is SrtResponse -> json.encodeToJsonElement(SrtResponse.serializer(), response)
            is OneTwoResponse -> json.encodeToJsonElement(OneTwoResponse.serializer(), response)
            is SyncResponse -> json.encodeToJsonElement(SyncResponse.serializer(), response)
        }

        /** The blank response a timed-out trial gets, per mode. */
        fun timedOut(mode: ModeId): TrialResponse = when (mode) {
            // Most modes time out with a single null answer. Modes whose answer field is not
            // nullable get their own blank value instead.
            ModeId.SIFI -> SifiResponse(null)
            ModeId.MERGE -> MergeResponse(null)
            ModeId.HOLD -> HoldResponse(null)
            ModeId.INSPECT -> InspectResponse(null)
            ModeId.OSM -> OsmResponse(null)
            ModeId.ORDER -> OrderResponse(null)
            ModeId.PACE -> PaceResponse(null)
            ModeId.BEAT -> BeatResponse(null)
            // TRACE, BLINK and ENUM record Answer.Timeout rather than null. BLINK sets it in both
            // of its answer slots.
            ModeId.TRACE -> TraceResponse(Answer.Timeout)
            ModeId.BIND -> BindResponse(null)
            ModeId.BLINK -> BlinkResponse(Answer.Timeout, Answer.Timeout)
            ModeId.ENUM -> EnumResponse(Answer.Timeout)
            // SRT marks a timeout as false with a count of 0.
            ModeId.SRT -> SrtResponse(false, 0)
            ModeId.GAP, ModeId.FLICKER,
            ModeId.HAPTIC_LEFT, ModeId.HAPTIC_RIGHT -> OneTwoResponse(null)
            // SYNC times out with two empty lists.
            ModeId.SYNC -> SyncResponse(emptyList(), emptyList())
        }
    }
}
