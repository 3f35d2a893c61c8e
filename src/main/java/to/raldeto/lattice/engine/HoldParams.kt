package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Inputs to draw one hold trial: n items with their colors and positions; on change trials
 * one of them has switched color.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HoldParams(
    @EncodeDefault override val kind: String = "hold",
    val n: Int,
    val change: Boolean,
    val catchTrial: Boolean,
    val memoryFrames: Int,
    val retentionFrames: Int,
    val colors: List<Int>,                 // color id per item
    @EncodeDefault val changedIndex: Int? = null,
    @EncodeDefault val changedTo: Int? = null,            // the new color on change trials
    val positions: List<List<Double>>,
    val seed: String,
    val seedUsed: String,
    val regionPx: PxSize,
    val sidePx: Double,
) : TrialParams
