package to.raldeto.lattice.engine

/** Item ponderado. */
data class WeightedItem(
    val success: Boolean,
    val weight: Double,
)
