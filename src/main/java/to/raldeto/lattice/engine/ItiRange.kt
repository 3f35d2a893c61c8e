package to.raldeto.lattice.engine

/** A min–max range for the inter-trial interval. */
data class ItiRange(val min: Double, val max: Double)
