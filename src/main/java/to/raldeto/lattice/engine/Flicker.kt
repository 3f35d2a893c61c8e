package to.raldeto.lattice.engine

import kotlin.math.max

// FLICKER SCHEDULING CONSTANTS + GRID FUNCTIONS
//
// DURATION MAPPING:
//   single  → 2 frames (FLASH + HOLD);              gapMs = null
//   wide    → (gapFrames+2) frames (F+gap+F);       gapMs = gapFrames×frameMs
// Gap grid: 1..gapFramesMax frames, where gapFramesMax = max(6, round(100ms / frameMs))
object Flicker {
    // ── Timing constants ────────────────────────────────────────────────────
    const val foreground = "#ffffff"
    const val background = "#202020"
    const val flashFrames = 1
    const val singleFlashFrames = 2            // single flash spans 2 frames
    const val gapFramesBase = 6                // lower bound for gapFramesMax
    const val gapFramesMin = 1
    const val gapMaxMs = 100.0
    const val fixationMs = 500.0
    const val startMs = 50.0
    const val itiMinMs = 300.0
    const val itiMaxMs = 600.0
    const val responseAfterEndMs = 100.0       // gate opens 100 ms after flash ends
    const val responseEnableMs = 250.0          // OR open 250 ms after flash starts
    const val responseTimeoutMs = 2500.0
    const val targetRounds = 4
    const val burnInRounds = 1
    const val maxInvalidTrials = 2
    const val diskDiameterFrac = 0.060
    const val diskOffsetFrac = 0.150

    // Known display refresh classes
    val refreshClasses = listOf(60, 90, 120, 144)

    // Timing outlier reasons
    val timingReasons = listOf("dropped-frame")

    // Maximum gap in frames
    fun gapFramesMax(frameMs: Double): Int {
        // Rounding 100 ms to whole frames gives 6 at 60 Hz (100 / 16.667) and 14 at 144 Hz (100 /
        // 6.944 = 14.4). The max() keeps at least 6 gap frames on slower displays.
        val byRefresh = jsRound(gapMaxMs / frameMs).toInt()
        return max(gapFramesBase, byRefresh)
    }

    /**
     * Each entry is a whole number of frames rounded to 3 decimals. At 60 Hz the list runs 16.667,
     * 33.333, … 100.0.
     */
    fun grid(frameMs: Double): List<Double> =
        (gapFramesMin..gapFramesMax(frameMs)).map { toFixed(it * frameMs, 3) }

    // ── Config builder ──────────────────────────────────────────────────────
    // Grid-independent posterior.
    val posterior = PsychometricConfig(
        thresholdGrid = gridRange(5.0, 120.0, 1.0),
        slopeGrid = listOf(3.0, 5.0, 8.0, 12.0, 18.0),
        upperGrid = listOf(0.85, 0.97),
        lower = 0.05,
        direction = Direction.INCREASING,
    )

    fun config(frameMs: Double): TwoEventConfig {
        val grid = grid(frameMs)
        // The grid is never empty, because gapFramesMax is at least 6, so the anchor can read its
        // last entry.
        return TwoEventConfig(
            grid = grid,
            direction = Direction.INCREASING,
            counts = TwoEventConfig.Counts(
                stair = 10,
                wide = 2,
                single = 2,
            ),
            wideValueMs = grid[grid.size - 1],   // anchor at the grid maximum
            staircase = TwoEventConfig.Staircase(
                startMs = 50.0,
                initialStep = 1, finalStep = 1, reversalsToShrink = 1,
            ),
            posterior = posterior,
            gating = TwoEventConfig.Gating(
                maxBiasRate = 0.35,
                minSensitivityRate = 0.6,
                window = 10,
                acuteSingleMax = 1,
                acuteWideMax = 1,
            ),
            reportLevel = null,
        )
    }

    // ── Mode spec ───────────────────────────────────────────────────────────
    val spec = TwoEventModeSpec(
        "flicker",
        { frameMs: Double -> config(frameMs) },
        { c: TwoEventCondition, requestedGapMs: Double?, frameMs: Double, anchorIdx: Int? ->
            // Snap gap to a whole number of frames; single flashes carry no gap
            val gapFrames = if (c != TwoEventCondition.SINGLE && requestedGapMs != null)
                                // Gaps are snapped to whole frames, so a requested 40 ms at 60 Hz
                                // gives 2.4, which rounds to 2 frames. A request under half a
                                // frame rounds to 0.
                                jsRound(requestedGapMs / frameMs).toInt()
                            else null
            // gapMs comes from the snapped frame count, not the request, so 2 frames at 60 Hz
            // reports 33.333 ms.
            val gapMs = gapFrames?.let { toFixed(it * frameMs, 3) }

            FlickerParams(
                condition = c,
                gapFrames = gapFrames,
                gapMs = gapMs,
                isStaircase = c == TwoEventCondition.STAIR,
                staircaseIndex = anchorIdx,
            )
        },
        { it.flicker?.gapMs },
        { it.flicker?.condition },
        listOf(
            TwoEventCondition.SINGLE, TwoEventCondition.WIDE,
            TwoEventCondition.SINGLE, TwoEventCondition.WIDE,
        ),
        itiMinMs,
        itiMaxMs,
        timingReasons,
        maxInvalidTrials,
        { frameMs: Double, rounds: List<RoundRecord> ->
            // Lock against the refresh class of the first recorded round (60 Hz when unknown)
            flickerLock(frameMs, refreshClass(rounds.firstOrNull()?.device?.refreshHz ?: 60.0))
        },
    )

    // ── Frame plan ──────────────────────────────────────────────────────────
    // Returns list of frame entries: FLASH = flash showing, CLEAR = first gap frame, HOLD = further frames
    fun framePlan(p: FlickerParams): List<Frame> {
        val gf = p.gapFrames
        return if (gf != null) {
            buildList {
                add(Frame.FLASH)               // first flash (1 frame)
                // Only the first gap frame is CLEAR and the rest are HOLD, so gf = 3 plans FLASH,
                // CLEAR, HOLD, HOLD, FLASH, which is gf + 2 frames. gf = 0 puts the two flashes
                // back to back.
                repeat(gf) { add(if (it == 0) Frame.CLEAR else Frame.HOLD) }  // gap frames
                add(Frame.FLASH)               // second flash (1 frame)
            }
        } else {
            listOf(Frame.FLASH, Frame.HOLD)   // single: duration=2 frames
        }
    }

    enum class Frame(val rawValue: String) {
        FLASH("flash"),
        CLEAR("clear"),
        HOLD("hold"),
    }

    // ── Timeline ────────────────────────────────────────────────────────────
    fun fixationFrames(frameMs: Double) = jsRound(fixationMs / frameMs).toInt()

    // Response window timing (frame-clock)
    // enableAt = max(onset + 250, offset + 100); timeoutAt = onset + 2500
    data class ResponseWindow(val enableAt: Double, val timeoutAt: Double)

    fun responseWindow(onsetMs: Double, offsetMs: Double): ResponseWindow {
        // The gate opens at whichever comes later. With onset 0 and offset 50 it opens at 250;
        // with offset 200 it opens at 300. The timeout always counts from onset.
        val enableAt = max(onsetMs + responseEnableMs,
                           offsetMs + responseAfterEndMs)
        return ResponseWindow(enableAt = enableAt, timeoutAt = onsetMs + responseTimeoutMs)
    }

    // ── Refresh matching ─────────────────────────────────────────────────────
    // Snap observed hz → refresh class: ≥138→144, ≥110→120, ≥80→90, else 60
    fun refreshClass(hz: Double): Int = when {
        // The checks run from the highest class down, and the first match wins. So 100 Hz maps to
        // 90 and 75 Hz maps to 60.
        hz >= 138.0 -> 144
        hz >= 110.0 -> 120
        hz >= 80.0  -> 90
        else        -> 60
    }
}

// Flicker engine mode; rounds are classed by their display refresh class.
val flickerMode: TwoEventEngineMode = TwoEventEngineMode(
    id = ModeId.FLICKER,
    spec = Flicker.spec,
    isControl = true,
    burnInDefault = Flicker.burnInRounds,
    comparisonKey = { Flicker.refreshClass(it.device.refreshHz).toString() },
)
