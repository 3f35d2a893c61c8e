package to.raldeto.lattice.engine

/**
 * The score of one round for the two-event engines.
 *
 * - [thetaMedian]/[ci80]/[ci95]: the threshold estimate with its intervals.
 * - [slopeMAP]/[upperMAP]: MAP estimates of the curve's slope and ceiling.
 * - [level]: the estimated perception level, if any.
 * - [effectiveN]/[nObs]: evidence strength.
 */
class TwoEventScore(
    val thetaMedian: Double,
    val ci80: List<Double>,
    val ci95: List<Double>,
    val slopeMAP: Double,
    val upperMAP: Double,
    val level: Level?,
    val effectiveN: Double,
    val nObs: Int,
) {
    /** A level estimate: its median and 80% interval. */
    data class Level(val median: Double, val ci80: List<Double>)
}
