/*
 * Immutable value pairing a staircase index with its consecutive-correct count.
 */
package to.raldeto.lattice.engine

data class StairStep(val index: Int, val consecutiveCorrect: Int)
