/*
 * Records one sync round's results (block counts, missed beats, double and continuation taps,
 * async timing, input method) as a serializable RoundSummary whose kind defaults to "sync".
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class SyncRoundSummary(
    @EncodeDefault override val kind: String = "sync",
    @EncodeDefault val asyncSdMs: Double? = null,
    @EncodeDefault val meanAsyncMs: Double? = null,
    val blocks: Int,
    val blocksValid: Int,
    val missedBeats: Int,
    val doubleTaps: Int,
    val continuationTaps: Int,
    @EncodeDefault val inputMethod: InputMethod? = null,
) : RoundSummary
