/*
 * Pairs a list of XY points with the seed string recorded beside them.
 */
package to.raldeto.lattice.engine

data class PlacedSquares(
    val points: List<XY>,
    val seedUsed: String,
)
