/*
 * Holds the same fields as DifferenceSummary plus a grid list with min and step, and compares by
 * identity.
 */
package to.raldeto.lattice.engine

class DifferenceEstimate(
    val mean: Double,
    val median: Double,
    val ci80: List<Double>,
    val ci95: List<Double>,
    val grid: List<Double>,
    val min: Double,
    val step: Double
)
