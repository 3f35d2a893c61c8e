package to.raldeto.lattice.engine

import kotlin.math.PI

/**
 * The round plan: staircase slots plus checks, reshuffled until the first trial is
 * a staircase slot.
 */
fun planMaskRound(roundSeed: String): List<MaskSlot> {
    val rng = rngFromSeed(roundSeed, "plan")
    while (true) {
        val kinds = shuffled(
            rng,
            List(Mask.counts.stair) { MaskSlotKind.STAIRCASE } +
                List(Mask.counts.checks) { MaskSlotKind.CHECK }
        )
        // Redraws from the same rng. This would loop forever if counts.stair were 0.
        if (kinds[0] == MaskSlotKind.CHECK) continue
        // Check slots always get a 0 ms trail and staircase slots get null. The slot seed is the
        // round seed plus position.
        return kinds.mapIndexed { i, k ->
            MaskSlot(kind = k, trailMs = if (k == MaskSlotKind.CHECK) 0.0 else null, seed = "$roundSeed:$i")
        }
    }
}

/** The practice slots, one per entry of Mask.practiceTrailsMs. */
fun maskPracticeSlots(roundSeed: String): List<MaskSlot> =
    Mask.practiceTrailsMs.mapIndexed { i, t -> MaskSlot(MaskSlotKind.PRACTICE, t, "$roundSeed:$i") }

/** Target ring, per-ring gap directions, and rotation in degrees (0 to 45). */
fun maskLayout(seed: String): MaskLayout {
    val rng = rngFromSeed(seed, "layout")
    return MaskLayout(
        targetIndex = randInt(rng, 0, Mask.nRings - 1),
        gaps = List(Mask.nRings) { Mask.directions[randInt(rng, 0, Mask.directions.size - 1)] },
        rotationDeg = randUniform(rng, 0.0, 360.0 / Mask.nRings)
    )
}

/** Ring centres, computed with java.lang.StrictMath. */
fun ringCentres(radiusPx: Double, rotationDeg: Double): List<XY> =
    List(Mask.nRings) { i ->
        val a = (rotationDeg + 360.0 * i / Mask.nRings) * PI / 180.0
        // StrictMath gives identical bits on every JVM. Example: i = 2 with rotation 0 is 90
        // degrees, giving (0, radiusPx).
        XY(radiusPx * StrictMath.cos(a), radiusPx * StrictMath.sin(a))
    }
