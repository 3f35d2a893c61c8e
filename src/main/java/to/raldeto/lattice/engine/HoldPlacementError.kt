/*
 * Reports a failed square placement and keeps the requested count n readable by callers.
 */
package to.raldeto.lattice.engine

class HoldPlacementError(val n: Int) : Exception("could not place $n squares")
