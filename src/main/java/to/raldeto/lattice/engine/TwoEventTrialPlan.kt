/*
 * Describes one planned two-event trial: its index, condition, optional value and seed.
 */
package to.raldeto.lattice.engine

data class TwoEventTrialPlan(
    val index: Int,
    val condition: TwoEventCondition,
    val valueMs: Double?,
    val seed: String,
)
