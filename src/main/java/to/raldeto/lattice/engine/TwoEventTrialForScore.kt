/*
 * Carries one two-event trial into scoring; its value and report may be null.
 */
package to.raldeto.lattice.engine

data class TwoEventTrialForScore(
    val condition: TwoEventCondition,
    val valueMs: Double?,
    val reportedTwo: Boolean?,
    val roundsAgo: Int,
    val valid: Boolean,
    val roundPassedAcuteGate: Boolean,
)
