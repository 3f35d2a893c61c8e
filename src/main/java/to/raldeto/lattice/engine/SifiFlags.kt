package to.raldeto.lattice.engine

/** Per-round SIFI staircase metadata. */
data class SifiFlags(
    val staircaseEdge: SifiEdge?,
    val staircaseStartMs: Double,
    val reversals: Int,
    val replacements: Int,
    val grid: List<Double>,
)
