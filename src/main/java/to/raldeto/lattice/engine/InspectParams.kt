package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Parameters of one Inspect trial; the kind is always written out. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class InspectParams(
    @EncodeDefault
    override val kind: String = "inspect",
    public val exposureFrames: Int,
    public val exposureMs: Double,
    public val longer: Side,
    public val catchTrial: Boolean,
    public val isStaircase: Boolean,
    public val maskFrames: Int,
    public val seed: String,
) : TrialParams
