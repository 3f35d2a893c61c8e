package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * Display capability measurement. [maxHz] is the highest refresh rate the display offers.
 */
@Serializable
data class DisplayMeasure(
    val maxHz: Double,
    /** Measured mean frame time, ms. */
    val measuredFrameMs: Double,
    /** Nominal frame time derived from [maxHz], ms. */
    val nominalFrameMs: Double,
    /** Frame-time jitter, ms. */
    val jitterMs: Double,
    val samples: Int,
    val belowMax: Boolean,
)
