/*
 * Plain result record for a score: optional level and interval, median, counts and accuracy.
 */
package to.raldeto.lattice.engine

data class OsmScore(
    val level75: Double?,
    val ci80: List<Double>?,
    val thetaMedian: Double,
    val nObs: Int,
    val effectiveN: Double,
    val noMaskAccuracy: Double?,
)
