package to.raldeto.lattice.engine

/** Histogram bounds and bin step. */
data class HistSpec(
    val min: Double,
    val max: Double,
    val step: Double,
)
