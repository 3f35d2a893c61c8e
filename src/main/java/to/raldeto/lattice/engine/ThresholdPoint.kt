package to.raldeto.lattice.engine

/**
 * One trial reduced to its stimulus value x, whether it was answered correctly and whether it
 * was a catch trial.
 */
data class ThresholdPoint(
    val x: Double,
    val correct: Boolean,
    val catchTrial: Boolean,
)
