/*
 * Pairs a Double x with two integer counts, k and n.
 */
package to.raldeto.lattice.engine

data class TwoRatePoint(
    val x: Double,
    val k: Int,
    val n: Int,
)
