/*
 * Marks whether a position is burn-in, along with its index.
 */
package to.raldeto.lattice.engine

data class BurnInPosition(val isBurnIn: Boolean, val index: Int)
