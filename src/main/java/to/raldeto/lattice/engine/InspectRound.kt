package to.raldeto.lattice.engine

import kotlin.math.max

/** Exposure grid in frames: every whole frame count lasting at most 200.5 ms. */
fun exposureGrid(frameMs: Double): List<Double> {
    val grid = mutableListOf<Double>()
    var i = 1.0
    // The 0.5 ms margin absorbs frame-rate rounding. At 16.67 ms, 12 frames give 200.04 ms, so the
    // grid is 1 to 12.
    while (i * frameMs <= 200.5) {
        grid += i
        i += 1.0
    }
    return grid
}

/** Staircase step in frames, minimum one. */
fun stepFrames(ms: Double, frameMs: Double): Int = max(1, jsRound(ms / frameMs).toInt())

/** Plans one round: 11 staircase slots plus 2 catches. */
fun planInspectRound(roundSeed: String): List<InspectSlot> {
    val planRng = rngFromSeed(roundSeed, "plan")
    val slots = MutableList(11) { InspectSlot(InspectSlotKind.STAIRCASE, practiceMs = null, seed = "") }
    // Insert positions start at 1, so a round never opens with a catch.
    repeat(2) { slots.add(randInt(planRng, 1, slots.size), InspectSlot(InspectSlotKind.CATCH, practiceMs = null, seed = "")) }
    // Seeds are assigned after insertion, so they follow final slot positions.
    return slots.mapIndexed { i, slot -> slot.copy(seed = "$roundSeed:$i") }
}

/** Per-slot longer sides: alternating left and right, then shuffled. */
internal fun inspectSides(roundSeed: String, n: Int): List<Side> {
    val rng = rngFromSeed(roundSeed, "sides")
    // Before shuffling, the sides are balanced to within one. For 13 slots, that is 7 LEFT and 6
    // RIGHT.
    return shuffled(rng, List(n) { if (it % 2 == 0) Side.LEFT else Side.RIGHT })
}
