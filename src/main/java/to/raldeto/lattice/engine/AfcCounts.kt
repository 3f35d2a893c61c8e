/*
 * Slot counts handed to planAfcRound when a non-practice round has no plan.
 */
package to.raldeto.lattice.engine

data class AfcCounts(val stair: Int, val checks: Int)
