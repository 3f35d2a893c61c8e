package to.raldeto.lattice.engine

/**
 * Compact Δ summary surfaced on [Comparison.Ok].
 */
data class DifferenceSummary(
    val mean: Double,
    val median: Double,
    val ci80: List<Double>,
    val ci95: List<Double>
)
