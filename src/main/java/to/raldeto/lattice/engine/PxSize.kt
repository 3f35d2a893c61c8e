package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/** A size in px, serialized with keys `w`, `h`. */
@Serializable
data class PxSize(val w: Double, val h: Double)
