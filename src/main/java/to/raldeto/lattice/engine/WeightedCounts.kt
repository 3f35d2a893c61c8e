package to.raldeto.lattice.engine

/** Contagens ponderadas: k sucessos de n. */
data class WeightedCounts(
    val k: Double,
    val n: Double,
)
