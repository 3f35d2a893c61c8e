package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** One sound-induced-flash trial: [beeps] tones against [flashes] flashes. */
@Serializable
data class SifiParams(
    @EncodeDefault override val kind: String = "sifi",
    val condition: SifiCondition,
    val deltaMs: Double,
    val flashes: Int,
    val beeps: Int,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
) : TrialParams
