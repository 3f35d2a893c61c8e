package to.raldeto.lattice.engine

/** The resolved display figure for one frame. */
data class MaskFigure(
    val ringRadius: Double,
    val stroke: Double,
    val halfGap: Double,
    val rings: List<Ring>,
    val dotRadius: Double,
    val dots: List<XY>
) {
    data class Ring(val x: Double, val y: Double, val start: Double, val end: Double)
}
