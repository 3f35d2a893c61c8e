package to.raldeto.lattice.engine

/** A rectangle in field px: top-left corner, width and height. */
data class FieldRect(val x: Double, val y: Double, val w: Double, val h: Double)
