/*
 * One trial reduced for scoring: lag class, both answers, age and validity.
 */
package to.raldeto.lattice.engine

data class BlinkTrialForScore(
    val lagClass: String,
    val t1Correct: Boolean,
    val t2Correct: Boolean,
    val roundsAgo: Int,
    val valid: Boolean
)
