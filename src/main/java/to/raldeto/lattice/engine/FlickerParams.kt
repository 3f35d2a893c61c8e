package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Trial parameters for the flicker mode: a single burst, or two bursts
 * separated by a gap.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class FlickerParams(
    @EncodeDefault override val kind: String = "flicker",
    val condition: TwoEventCondition,
    @EncodeDefault val gapFrames: Int? = null,
    @EncodeDefault val gapMs: Double? = null,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
) : TrialParams
