/*
 * Data class, so equality and copy cover median, mean, both interval lists and droppedMass.
 */
package to.raldeto.lattice.engine

data class DerivedResult(
    val median: Double,
    val mean: Double,
    val ci80: List<Double>,
    val ci95: List<Double>,
    val droppedMass: Double
)
