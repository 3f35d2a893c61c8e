package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Summary of a sifi round. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SifiRoundSummary(
    @EncodeDefault override val kind: String = "sifi",
    @EncodeDefault val roundThetaMedian: Double? = null,
    @EncodeDefault val roundThetaCi80: List<Double>? = null,
    val illusionTrials: Int,
    val illusionReported: Int,
    val catch1F1B: Tally,
    val catch2F2B: Tally,
    @EncodeDefault val staircaseEdge: String? = null,
) : RoundSummary
