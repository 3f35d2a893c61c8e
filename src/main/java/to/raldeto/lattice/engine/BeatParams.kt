package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** Beat's trial parameters: the interval change and the check/staircase flags. */
@Serializable
data class BeatParams(
    @EncodeDefault override val kind: String = "beat",
    val deltaPct: Double,
    val deviant: Int,
    val isCheck: Boolean,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
    val seed: String,
) : TrialParams
