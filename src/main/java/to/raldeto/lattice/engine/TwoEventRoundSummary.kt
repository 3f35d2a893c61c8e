package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The two-event summary: a compact, serializable digest of one round's
 * [TwoEventScore].
 *
 * Proportions carry raw tallies as [Tally].
 */
@Serializable
data class TwoEventRoundSummary(
    /** Engine id. */
    override val kind: String,
    /** Median of the round's threshold estimate. */
    @EncodeDefault val roundThetaMedian: Double? = null,
    /** 80% credible interval of the round's threshold, `[lo, hi]`. */
    @EncodeDefault val roundThetaCi80: List<Double>? = null,
    /** Staircase trial count. */
    val stairTrials: Int,
    /** Count of "two" answers. */
    val reportedTwo: Int,
    /** SINGLE catch tally. */
    val catchSingle: Tally,
    /** SINGLE catch tally at the wide delta. */
    val catchWide: Tally,
) : RoundSummary
