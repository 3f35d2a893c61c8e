package to.raldeto.lattice.engine

/**
 * Posterior summary: the threshold marginal over [thresholdGrid], its
 * median, mean and 80%/95% intervals, the MAP values of slope and upper
 * asymptote, the observation count and the effective sample size.
 */
class PosteriorResult(
    val thresholdGrid: List<Double>,
    val thresholdMarginal: List<Double>,
    val median: Double,
    val mean: Double,
    val ci80: Pair<Double, Double>,
    val ci95: Pair<Double, Double>,
    val slopeMAP: Double,
    val upperMAP: Double,
    val nObs: Int,
    val effectiveN: Double
)
