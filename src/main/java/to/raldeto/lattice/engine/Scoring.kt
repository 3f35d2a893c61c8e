package to.raldeto.lattice.engine

const val normsVersion = "0-none"

fun preferredDirection(m: ModeId): PreferredDirection? = when (m) {
    ModeId.OSM, ModeId.PACE, ModeId.ORDER, ModeId.BEAT, ModeId.BLINK,
    ModeId.INSPECT, ModeId.SIFI, ModeId.SYNC,
    ModeId.HAPTIC_LEFT, ModeId.HAPTIC_RIGHT -> PreferredDirection.LOWER
    /* Higher is better for these modes. */
    ModeId.ENUM, ModeId.HOLD -> PreferredDirection.HIGHER
    else -> null
}

/**
 * A median equal to either bound counts as inside the previous range.
 */
fun outsidePreviousRange(prev: PooledEstimate, now: PooledEstimate): Boolean =
    now.median < prev.ci80[0] || now.median > prev.ci80[1]

/* isNewBest: after burn-in, true iff the session's CI is disjoint from the prior session's CI
   AND `now` is no wider than `prev` AND the median is strictly better-direction.
   Without a prior session or before burn-in always false. */
fun isNewBest(
    prev: PooledEstimate?,
    now: PooledEstimate,
    mode: ModeId,
    postBurnIn: Boolean,
): Boolean {
    if (prev == null || !postBurnIn) return false
    // Modes with no preferred direction can never report a new best.
    val dir = preferredDirection(mode) ?: return false
    // Strict comparisons, so intervals sharing an endpoint, such as [1, 2] and [2, 3], count as
    // overlapping.
    val disjoint = now.ci80[1] < prev.ci80[0] || now.ci80[0] > prev.ci80[1]
    if (!disjoint) return false
    val narrower = !((now.ci80[1] - now.ci80[0]) > (prev.ci80[1] - prev.ci80[0]))
    if (!narrower) return false
    return when (dir) {
        PreferredDirection.LOWER -> now.median < prev.median
        PreferredDirection.HIGHER -> now.median > prev.median
    }
}
