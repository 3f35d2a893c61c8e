package to.raldeto.lattice.engine

/**
 * Slot planning and level grids for adaptive forced-choice rounds. Nothing here knows which
 * task is running; an [AfcRoundSpec] carries the per-task policy as hook parameters.
 */

/** Build a round's slot plan: [stair] staircase slots and [checks] check slots, shuffled so a check never comes first. */
internal fun planAfcRound(seed: String, stair: Int, checks: Int): List<AfcSlotKind> {
    // Seeding with a fixed "plan" label makes the plan repeat for the same seed.
    val rng = rngFromSeed(seed, "plan")
    // Each retry keeps using the same rng, so every pass draws a fresh shuffle and the plan still
    // depends only on the seed.
    while (true) {
        val mix = List(stair) { AfcSlotKind.STAIRCASE } +
            List(checks) { AfcSlotKind.CHECK }
        val slots = shuffled(rng, mix)
        // `checks <= 0` is tested first, so an empty plan never reaches `slots[0]`.
        if (checks <= 0 || slots[0] != AfcSlotKind.CHECK) return slots
    }
}

/**
 * Snap presentation targets onto the display-refresh grid: each target is rounded to the
 * nearest whole number of frames (to 3 decimals), and levels that land on the same displayed
 * value are kept once, in their first-seen order.
 */
internal fun frameGrid(targetsMs: List<Double>, frameMs: Double): List<Double> {
    val grid = ArrayList<Double>()
    for (ms in targetsMs) {
        // Example: frameMs 16.667, targets 20, 25, 30 snap to 16.667, 16.667, 33.334.
        val snapped = toFixed(jsRound(ms / frameMs) * frameMs, 3)
        // Exact equality on the rounded value drops the second 16.667 above.
        if (grid.all { it != snapped }) grid.add(snapped)
    }
    return grid
}
