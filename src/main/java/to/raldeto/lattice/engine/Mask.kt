/*
 * Gathers the fixed display, timing, plan and gating numbers for the mask task. The plan and
 * layout functions read counts, nRings, directions and practiceTrailsMs from here.
 */
package to.raldeto.lattice.engine

/** Constants for the mask task. */
object Mask {
    /** The two display colours. */
    const val background = "#202020"
    const val foreground = "#ffffff"
    const val circleRadiusFracSvh = 0.20
    const val strokeFrac = 0.006
    const val gapFrac = 0.25
    /**
     * Drives maskLayout and ringCentres. With 8 rings, the rotation range is 0–45° and the centres
     * sit 45° apart.
     */
    const val nRings = 8
    const val ringExposureMs = 50.0
    const val dotDiameterFrac = 0.008
    const val ringDiameterFrac = 0.04
    const val dotSquareDiameters = 1.6
    const val minStrokePx = 2.0
    const val burnInRounds = 3

    /** Trail targets (ms). */
    val trailTargetsMs = listOf(0.0, 33.0, 50.0, 67.0, 83.0, 100.0, 133.0, 167.0, 200.0, 267.0, 333.0, 400.0)

    /**
     * planMaskRound builds 8 staircase and 2 check slots, so each round has 10 slots and never
     * opens with a check.
     */
    val counts = AfcCounts(stair = 8, checks = 2)
    const val targetRounds = 8
    val preferred = PreferredDirection.LOWER
    const val reportAt = 0.75

    object Staircase {
        const val upRule = 1
        const val downRule = 2
    }

    object Gating {
        const val checkWindow = 6
        const val minCheckAccuracy = 0.6
    }

    const val maxReplacementsPerRound = 2
    const val maxInvalidTrials = 2
    /**
     * Each entry becomes one practice slot with that fixed trail.
     */
    val practiceTrailsMs = listOf(0.0, 0.0, 100.0)

    const val fixationMs = 500.0
    const val startTrailMs = 150.0
    const val revealMs = 900.0
    const val responseEnableMs = 250.0
    const val responseAfterEndMs = 100.0
    const val responseTimeoutMs = 3000.0
    const val itiMs = 400.0

    /** Reasons a trial is invalidated for timing. */
    val timingReasons = listOf("dropped-frame", "timeout")

    /**
     * maskLayout draws an index from 0 to 3 into this list, so its order and size fix which gaps
     * can occur.
     */
    val directions = listOf(GapDirection.UP, GapDirection.DOWN, GapDirection.LEFT, GapDirection.RIGHT)

    /** What a single frame draws. */
    enum class FrameOp { RINGS_AND_DOTS, DOTS_ONLY, KEEP }
}
