package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Round summary for the bind task: hit counts for the feature and swap
 * conditions and false alarms for the same condition.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class BindRoundSummary(
    @EncodeDefault
    override val kind: String = "bind",
    val feature: Hits,
    val swap: Hits,
    val same: FalseAlarms,
    @EncodeDefault
    val checkCorrect: Boolean? = null,
) : RoundSummary {
    /**
     * Tally for one condition; n and hits are stored as given, with nothing checking that hits
     * stays within n.
     */
    @Serializable
    data class Hits(val n: Int, val hits: Int)

    /**
     * Same shape as Hits, but for the same condition it counts false alarms instead of hits.
     */
    @Serializable
    data class FalseAlarms(val n: Int, val falseAlarms: Int)
}
