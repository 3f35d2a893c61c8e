package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One Trace trial's parameters: the cue delay and its realized frame count, the envelope
 * timing, the digit set in [digits], the cued slot in [cued], the trial seed, and the flags.
 * A staircase trial is marked by [isStaircase], with its position in [staircaseIndex].
 * [kind] and [staircaseIndex] are always written, even at their defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TraceParams(
    @EncodeDefault override val kind: String = "trace",
    val delayMs: Double,
    val delayFrames: Int,
    val digits: List<String>,
    val cued: Int,
    val seed: String,
    val isCheck: Boolean,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
    val exposureFrames: Int,
    val cueFrames: Int,
) : TrialParams
