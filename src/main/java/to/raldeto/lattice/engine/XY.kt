package to.raldeto.lattice.engine

/** A position in px (or in the caller's units). */
data class XY(val x: Double, val y: Double)
