/*
 * Data class holding a count n, a k value, and hit and false-alarm values.
 */
package to.raldeto.lattice.engine

data class CowanK(
    val n: Int,
    val k: Double,
    val hits: Double,
    val falseAlarms: Double
)
