package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * Lattice geometry: dot spacing, dot radius and centre point.
 */
@Serializable
data class MergeLattice(
    val pitch: Double,
    val dotR: Double,
    val cx: Double,
    val cy: Double,
)
