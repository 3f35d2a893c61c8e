package to.raldeto.lattice.engine

/**
 * Only span, error and derived fields may be null. The theta median, its interval and the counts
 * are always set.
 */
class EnumScore(
    val span: Double?,
    val spanCi80: List<Double>?,
    val spanCurveMedian: Double?,
    val thetaMedian: Double,
    val ci80: Pair<Double, Double>,
    val meanAbsError: Double?,
    val signedError: Double?,
    val effectiveN: Double,
    val nObs: Int,
    val posterior: PosteriorResult,
    val joint: JointPosterior,
    val derived: DerivedResult?
)
