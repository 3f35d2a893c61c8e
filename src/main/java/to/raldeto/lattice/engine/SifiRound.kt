package to.raldeto.lattice.engine

import kotlin.math.max

/** Coarse staircase step in grid indices: one 60Hz frame (16.67ms)
 *  measured in device frames, rounded, at least 1. */
fun coarseStepIndices(frameMs: Double): Int =
    max(1, jsRound(16.67 / frameMs).toInt())

/** SiFi trial-params constructor. */
fun sifiParams(
    slot: SifiSlot,
    deltaMs: Double,
    isStaircase: Boolean,
    staircaseIndex: Int?,
): SifiParams = SifiParams(
    condition = slot.condition,
    deltaMs = deltaMs,
    flashes = if (slot == SifiSlot.TWO_FLASH_TWO_BEEPS) 2 else 1,
    beeps = if (slot == SifiSlot.ONE_FLASH_ONE_BEEP) 1 else 2,
    isStaircase = isStaircase,
    staircaseIndex = staircaseIndex,
)
