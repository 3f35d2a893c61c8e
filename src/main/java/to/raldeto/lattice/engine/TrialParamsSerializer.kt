package to.raldeto.lattice.engine

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/** The tagged-union parse: dispatches on the params' `kind`. */
object TrialParamsSerializer : JsonContentPolymorphicSerializer<TrialParams>(TrialParams::class) {
  /**
   * A new TrialParams type needs its own branch here, or it decodes as unknown. The first matching
   * branch wins, so a kind also listed as unavailable still resolves. Unavailable and unknown kinds
   * both throw SerializationException, told apart only by the message.
   */
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<TrialParams> =
    when (val kind = kindOf(element, "params")) {
      "sifi" -> SifiParams.serializer()
      "merge" -> MergeParams.serializer()
      "hold" -> HoldParams.serializer()
      "inspect" -> InspectParams.serializer()
      "osm" -> OsmParams.serializer()
      "order" -> OrderParams.serializer()
      "pace" -> PaceParams.serializer()
      "beat" -> BeatParams.serializer()
      "trace" -> TraceParams.serializer()
      "bind" -> BindParams.serializer()
      "blink" -> BlinkParams.serializer()
      "enum" -> EnumParams.serializer()
      "srt" -> SrtParams.serializer()
      "gap" -> GapParams.serializer()
      "flicker" -> FlickerParams.serializer()
      "haptic" -> HapticParams.serializer()
      "sync" -> SyncParams.serializer()
      in unavailableParamsKinds ->
        throw SerializationException("params kind $kind is not available in this build")
      else -> throw SerializationException("unknown params kind $kind")
    }
}
