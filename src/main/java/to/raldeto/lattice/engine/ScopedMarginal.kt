package to.raldeto.lattice.engine

/** Marginal values over a grid, with their shift. */
data class ScopedMarginal(val grid: List<Double>, val marginal: List<Double>, val shift: Double)
