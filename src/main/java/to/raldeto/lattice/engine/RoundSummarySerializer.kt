package to.raldeto.lattice.engine

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Picks the summary variant by its `kind`. Kinds listed as unavailable fail
 * with their own message instead of being reported as unknown.
 */
object RoundSummarySerializer : JsonContentPolymorphicSerializer<RoundSummary>(RoundSummary::class) {
    /**
     * Listed kinds are matched before unavailableSummaryKinds, so a kind that is in both still
     * decodes. Several kinds share one variant; for example, gap, flicker and haptic all decode as
     * TwoEventRoundSummary. Any other kind throws SerializationException.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<RoundSummary> = when (val k = kindOf(element, "summary")) {
        "sifi" -> SifiRoundSummary.serializer()
        "srt" -> SrtRoundSummary.serializer()
        "bind" -> BindRoundSummary.serializer()
        "blink" -> BlinkRoundSummary.serializer()
        "enum" -> EnumRoundSummary.serializer()
        "gap", "flicker", "haptic" -> TwoEventRoundSummary.serializer()
        "sync" -> SyncRoundSummary.serializer()
        "hold", "inspect", "osm", "merge", "order", "pace", "trace", "beat" -> ThresholdRoundSummary.serializer()
        in unavailableSummaryKinds -> throw SerializationException("summary kind $k is not available in this build")
        else -> throw SerializationException("unknown summary kind $k")
    }
}
