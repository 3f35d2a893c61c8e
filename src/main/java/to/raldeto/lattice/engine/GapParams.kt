/*
 * Serializable parameters of a gap trial, tagged with kind "gap"; EncodeDefault writes kind, gapMs
 * and staircaseIndex to the output even when they keep their defaults.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GapParams(
    @EncodeDefault override val kind: String = "gap",
    val condition: TwoEventCondition,
    @EncodeDefault val gapMs: Double? = null,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
) : TrialParams
