package to.raldeto.lattice.engine

/**
 * Materialize Hold's derived params at display time: place the squares from
 * `(seed, n, geometry)`, then record the placed points normalized to the
 * region, the seed the placement actually used, the region size and the
 * square side. Throws [HoldPlacementError] when no placement is found.
 */
@Throws(HoldPlacementError::class)
public fun materializeHoldParams(p: HoldParams, g: HoldGeometry): MaterializedHold {
    val placement = placeSquares(p.seed, p.n, g)
        ?: throw HoldPlacementError(p.n)
    val side = g.region.w
    val arena = g.region.h
    // Points are centred on the region. For a width of w, x = -w/2 maps to 0, x = 0 to 0.5 and x =
    // w/2 to 1. y is mapped the same way over the height.
    return MaterializedHold(
        params = p.copy(
            positions = placement.points.map { listOf((it.x + side / 2) / side, (it.y + arena / 2) / arena) },
            seedUsed = placement.seedUsed,
            regionPx = PxSize(g.region.w, g.region.h),
            sidePx = g.side,
        ),
        placement.points,
    )
}
