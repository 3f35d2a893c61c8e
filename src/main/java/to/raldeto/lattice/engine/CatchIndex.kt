/*
 * One catch measure: trial count n, yes count and the index value.
 */
package to.raldeto.lattice.engine

data class CatchIndex(val n: Int, val yes: Int, val index: Double)
