package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Blink-specific round aggregates.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class BlinkRoundSummary(
    @EncodeDefault
    override val kind: String = "blink",
    val t1: Tally,
    val shortT2givenT1: Tally,
    val longT2givenT1: Tally,
) : RoundSummary
