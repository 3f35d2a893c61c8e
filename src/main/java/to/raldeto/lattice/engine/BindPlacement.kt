package to.raldeto.lattice.engine

/** The bind memory square's placement, following the Hold rule: the shared region and the square side. */
fun Bind.geometry(widthPx: Double, svhPx: Double): Bind.Geometry { val g = holdGeometry(widthPx, svhPx); return Bind.Geometry(g.region, g.side) }

/** Place n token positions in the region, reusing the Hold rule. `null` when they cannot be placed. */
fun Bind.placeItems(seed: String, n: Int, g: Bind.Geometry): Bind.Placed? {
    // Square placement comes from placeSquares; a failed placement propagates as null instead of
    // throwing.
    val p = placeSquares(seed, n, HoldGeometry(g.region, g.side)) ?: return null
    // Keep placeSquares' seedUsed, not the input seed.
    return Bind.Placed(p.points, p.seedUsed)
}
