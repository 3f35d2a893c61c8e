package to.raldeto.lattice.engine

/** A rate estimate: counts, mean/median, 80% and 95% intervals and a grid density. */
class RateEstimate(
    val k: Double,
    val n: Double,
    val mean: Double,
    val median: Double,
    val ci80: List<Double>,
    val ci95: List<Double>,
    val grid: List<Double>,
    val points: Int,
)
