package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

// Parameters of one Blink trial; the kind tag is always written, even at its default.
@Serializable
public data class BlinkParams(
    @EncodeDefault
    override val kind: String = "blink",
    val itemFrames: Int,
    val streamLength: Int,
    val t1Pos: Int,
    val lag: Int,
    val lagClass: String,
    val t1: String,
    val t2: String,
    val stream: String,
    val seed: String,
) : TrialParams
