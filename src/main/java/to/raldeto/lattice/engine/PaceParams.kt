package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Parameters of a pace trial: the difference, which one runs longer first, and the staircase state. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PaceParams(
    @EncodeDefault override val kind: String = "pace",
    val deltaPct: Double,
    val longerFirst: Boolean,
    val isCheck: Boolean,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
    val seed: String,
) : TrialParams
