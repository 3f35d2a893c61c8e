package to.raldeto.lattice.engine

/** Places the items for [p] in the centered region of [g], maps them to
 *  [0,1] coordinates and fills in the generated stimulus; null when the
 *  placement fails. */
fun Bind.materialize(p: BindParams, g: Bind.Geometry): BindParams? {
    // Check kinds place one item; all others place four.
    val k = if (isCheck(p.bindKind)) 1 else 4
    // A failed placement yields null here.
    val laid = placeItems(p.seed, k, g) ?: return null
    val w = g.region.w
    val h = g.region.h
    // Centered coordinates to the unit square.
    val items = laid.points.map { XY((it.x + w / 2) / w, (it.y + h / 2) / h) }
    val s = generateTrial(p.seed, p.bindKind, items)
    return p.copy(
        memory = s.memory, test = s.test, seedUsed = laid.seedUsed,
        regionPx = PxSize(w, h), sizePx = g.side,
    )
}
