/*
 * Groups field rectangles under one colour string; equality compares colour and rectangles.
 */
package to.raldeto.lattice.engine

data class HoldSquareGroup(val color: String, val rects: List<FieldRect>)
