package to.raldeto.lattice.engine

import kotlin.math.ceil

// Resolved per-screen geometry.
data class InspectGeometry(
    val long: Double,
    val short: Double,
    val sep: Double,
    val topY: Double,
    val lineWidth: Double,
    val leftX: Double,
    val rightX: Double,
    val barW: Double,
    val barTop: Double,
    val barH: Double,
) {
    /**
     * Fields are ordered left then right, not long then short.
     */
    data class Legs(val left: Double, val right: Double)

    /**
     * The side named as longer gets the long leg and the other side the short one.
     */
    fun legs(longer: to.raldeto.lattice.engine.Side): Legs =
        if (longer == to.raldeto.lattice.engine.Side.LEFT) Legs(long, short) else Legs(short, long)

    /** Square tile edge and the grid the mask covers its local bar with. */
    val block: Double get() = barW / 4.0
    /**
     * Rounded up so the tile grid covers the whole bar. For example, barW 40 and barH 95 give
     * block 10 and 10 rows, so the mask rect is 100 tall, overshooting the bar by 5.
     */
    val rows: Int get() = ceil(barH / block).toInt()

    /** The rect one mask bar covers. */
    fun maskRect(side: to.raldeto.lattice.engine.Side): to.raldeto.lattice.engine.FieldRect {
        // The rect is centred horizontally on the chosen side's x, spanning barW.
        val cx = if (side == to.raldeto.lattice.engine.Side.LEFT) leftX else rightX
        return to.raldeto.lattice.engine.FieldRect(
            x = cx - barW / 2.0,
            y = barTop,
            w = barW,
            h = rows * block,
        )
    }
}
