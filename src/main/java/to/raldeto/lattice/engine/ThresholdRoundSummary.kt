package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Engine-level summary: per-session roundMedian + distribution.*/
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ThresholdRoundSummary(
    override val kind: String,
    @EncodeDefault val roundMedian: Double? = null,
    @EncodeDefault val roundCi80: List<Double>? = null,
    val trials: Int,
    val correct: Int,
    val catchTrials: Tally,
) : RoundSummary
