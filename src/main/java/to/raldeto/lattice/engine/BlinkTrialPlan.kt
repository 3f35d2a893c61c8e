/*
 * A planned trial with its index, lag, lag class and seed.
 */
package to.raldeto.lattice.engine

data class BlinkTrialPlan(
    val index: Int,
    val lag: Int,
    val lagClass: String,
    val seed: String
)
