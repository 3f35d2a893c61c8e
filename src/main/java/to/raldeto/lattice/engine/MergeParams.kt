package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Trial parameters for the merge paradigm.
 */
@Serializable
data class MergeParams(
    @EncodeDefault
    override val kind: String = "merge",
    val isiMs: Double,
    val isiFrames: Int,
    // Omitted from the serialized form while unset.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val halfFrames: Int? = null,
    val missing: Int,
    val half1: List<Int>,
    val half2: List<Int>,
    val seed: String,
    val isCheck: Boolean,
    val isStaircase: Boolean,
    @EncodeDefault
    val staircaseIndex: Int? = null,
) : TrialParams
