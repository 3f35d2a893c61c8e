package to.raldeto.lattice.engine

import kotlin.math.sqrt

/**
 * HoldGenerate — what to show on a trial.
 */

/**
 * Planner: one round's trial schedule.
 *
 * Eight staircase trials (four with a change, four without) in shuffled
 * order, then two catch trials (one without and one with a change) inserted
 * at random positions, never first.
 */
fun planHoldRound(roundSeed: String): List<HoldSlot> {
    // The "plan" label keeps this stream apart from the per-slot colour streams, so the same
    // roundSeed always yields the same schedule.
    val rng = rngFromSeed(roundSeed, "plan")
    val slots = shuffled(
        rng,
        listOf(true, true, true, true, false, false, false, false)
    ).map { change ->
        HoldSlot(kind = HoldSlotKind.STAIRCASE, n = null, change = change, seed = "")
    }.toMutableList()

    // The lower bound of 1 keeps a catch trial from coming first. The upper bound equals the size,
    // so a catch can also be appended at the end. The second insert sees nine slots.
    for (change in shuffled(rng, listOf(false, true))) {
        slots.add(randInt(rng, 1, slots.size), HoldSlot(
            kind = HoldSlotKind.CATCH,
            n = 1,
            change = change,
            seed = "",
        ))
    }

    // Seeds are assigned only after both inserts, so each slot's seed follows its final position.
    return slots.mapIndexed { i, s -> s.copy(seed = "$roundSeed:$i") }
}

fun holdPracticeSlots(roundSeed: String): List<HoldSlot> = Hold.practiceSlots.mapIndexed { i, s ->
    HoldSlot(kind = HoldSlotKind.PRACTICE, n = s.n, change = s.change, seed = "$roundSeed:$i")
}

/** Colours for one frame — capped at two of each. On a change, the changed
 *  item's new colour is one not yet shown if there is one, else any colour
 *  other than its current one. */
fun holdColors(
    seed: String,
    n: Int,
    change: Boolean
): HoldColors {
    val rng = rngFromSeed(seed, "colors")
    val counts = IntArray(Hold.palette.size)
    val colors = ArrayList<Int>()

    for (i in 0 until n) {
        // This needs n at most twice the palette size. Past that, no choice is left to pick.
        val choices = (Hold.palette.indices).filter { counts[it] < 2 }
        val pick = choices[randInt(rng, 0, choices.size - 1)]
        colors.add(pick)
        counts[pick]++
    }

    if (!change) {
        return HoldColors(colors = colors, changedIndex = null, changedTo = null)
    }

    // A change needs n of at least 1.
    val changedIndex = randInt(rng, 0, n - 1)
    var free = (Hold.palette.indices).filter { counts[it] == 0 }
    if (free.isEmpty()) {
        // This fallback applies only when every palette colour is already on screen.
        free = Hold.palette.indices.filter { it != colors[changedIndex] }
    }
    val changedTo = free[randInt(rng, 0, free.size - 1)]
    return HoldColors(colors = colors, changedIndex = changedIndex, changedTo = changedTo)
}

/** Hold geometry from the measured stage — the region the squares are placed
 *  in, and the side they draw at (proportional to the square matrix). */
fun holdGeometry(
    widthPx: Double,
    svhPx: Double
): HoldGeometry {
    // The matrix is the square stage side. For example, width 400 and svh 8 give a matrix of 400,
    // a side of 18, and a region of 240 by 400.
    val matrix = minOf(widthPx, 100.0 * svhPx)
    return HoldGeometry(
        region = PxSize(
            w = minOf(widthPx * 0.6, 560.0),
            h = 50.0 * svhPx,
        ),
        side = 0.045 * matrix,
    )
}

fun placeSquares(
    seed: String,
    n: Int,
    g: HoldGeometry
): PlacedSquares? {
    // Pitch is the square's diagonal, 1.414 times the side.
    val placed = Count.placeDotsRobust(
        seed,
        Count.PlacementSpec(
            n = n,
            region = g.region,
            diameter = g.side * sqrt(2.0),
            minSpacing = 2.5 * g.side,
            fixationClearance = 1.5 * g.side,
            maxAttempts = 400,
        ),
        20
    )
    // A failed placement is passed on as null rather than thrown.
    if (placed == null) return null
    return PlacedSquares(placed.points.map { XY(it.x, it.y) }, placed.seedUsed)
}
