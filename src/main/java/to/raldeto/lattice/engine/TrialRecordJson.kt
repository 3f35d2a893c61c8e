package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Wire envelope for [TrialRecord]; the [TrialResponse] is carried as a raw JSON element. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal class TrialRecordJson(
    val id: String, val roundId: String, val sessionId: String, val profileId: String,
    val mode: ModeId, val index: Int, val isPractice: Boolean, val createdAt: String,
    val params: TrialParams, val response: JsonElement, @EncodeDefault val rtMs: Double? = null,
    val timing: TimingInfo, val valid: Boolean, @EncodeDefault val invalidReason: String? = null,
    @EncodeDefault val inputMethod: InputMethod? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val earlyPresses: Int? = null,
)
