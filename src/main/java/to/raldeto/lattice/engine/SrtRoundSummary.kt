package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Per-round SRT summary. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SrtRoundSummary(
    @EncodeDefault override val kind: String = "srt",
    @EncodeDefault val medianRtMs: Double? = null,
    val lapses: Int,
    val falseStarts: Int,
    val inputMethod: InputMethod,
) : RoundSummary
