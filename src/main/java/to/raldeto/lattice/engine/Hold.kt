package to.raldeto.lattice.engine

/** Working memory task constants. */
object Hold {
    const val foreground: String = "#ffffff"
    const val background: String = "#808080"

    // ---- Trial structure ----
    const val trialsPerRound: Int = 10
    const val burnInRounds: Int = 2
    const val fixationMs: Double = 500.0
    /** Memory display duration (ms). */
    const val memoryMs: Double = 150.0
    /**
     * Fixation, memory and retention together last 500 + 150 + 900 = 1550 ms.
     */
    const val retentionMs: Double = 900.0
    const val itiMs: Double = 400.0

    // ---- N model + trial-type ----
    const val nMin: Int = 2
    /**
     * Set sizes 2 through 12 give grid 11 entries.
     */
    const val nMax: Int = 12
    /**
     * With the eight palette colors, two per color allows up to 16 items, which covers nMax = 12.
     */
    const val maxPerColor: Int = 2
    const val catchTrials: Int = 2

    // ---- Adaptive staircase ----
    object Staircase {
        const val upRule: Int = 1
        const val downRule: Int = 2
        const val firstRoundStartN: Int = 3

        /** Start-N clamp window (lo, hi) for later rounds. */
        val laterStartClamp: Clamp = Clamp(3, 10)
    }

    data class Clamp(val lo: Int, val hi: Int)

    // ---- Display & motor ----
    const val fixationClearanceSides: Double = 1.5
    const val minSpacingSides: Double = 2.5
    const val sideFrac: Double = 0.045
    const val placeMaxRetries: Int = 20
    const val placeMaxAttempts: Int = 400

    /** Memory-array region size: fractions of viewport width / height, width capped
     *  at [regionMaxWPx]. */
    const val regionWFracVw: Double = 0.6
    const val regionHFracSvh: Double = 0.5
    /**
     * Width is 0.6 × viewport width with this cap, so the cap applies above about 933 px; a 1200
     * px viewport gives 720, limited to 560.
     */
    const val regionMaxWPx: Double = 560.0

    // ---- Input handling ----
    const val maxInvalidTrials: Int = 2

    /** Test response timeout (ms). */
    const val testTimeoutMs: Double = 3000.0
    val timingReasons: List<String> = listOf("dropped-frame", "timeout")

    // ---- Practice ----
    val practiceSlots: List<PracticeSlot> = listOf(
        PracticeSlot(n = 2, change = false),
        PracticeSlot(n = 2, change = true),
        PracticeSlot(n = 3, change = true),
    )
    /** Practice cue-reveal duration (ms). */
    const val practiceRevealMs: Double = 900.0

    data class PracticeSlot(val n: Int, val change: Boolean)

    // ---- Feedback & progress ----
    enum class PracticeNote { CHANGED, SAME }

    // ---- Frame phases ----
    enum class FrameOp { MEMORY, RETENTION, KEEP }

    // ---- Posterior ----
    object Posterior {
        /**
         * Spanning kMin to kMax at this step is (8.0 − 0.5) / 0.05 = 150 steps.
         */
        const val kStep: Double = 0.05
        val sharpness: List<Double> = listOf(4.0, 8.0, 32.0)
        val uppers: List<Double> = listOf(0.95, 0.98, 0.995)
        const val lower: Double = 0.5
        const val kMin: Double = 0.5
        const val kMax: Double = 8.0
        const val reportAt: Double = 0.75
    }

    // ---- Render ----
    /** The fixed palette the memory items are drawn from. */
    val palette: List<String> = listOf(
        "#ff2020", // 0 Red
        "#20c020", // 1 Green
        "#2040ff", // 2 Blue
        "#ffff00", // 3 Yellow
        "#ff20ff", // 4 Magenta
        "#00e0e0", // 5 Cyan
        "#000000", // 6 Black
        "#ffffff", // 7 White
    )

    /** Set sizes nMin..nMax as doubles. */
    val grid: List<Double> = (nMin..nMax).map { it.toDouble() }
}

/**
 * Each access builds a new HoldMode.
 */
val holdMode: EngineMode get() = HoldMode()

/** One memory frame and one retention frame, each followed by kept frames. */
fun Hold.frameOps(p: HoldParams): List<Hold.FrameOp> =
    (0 until p.memoryFrames).map { if (it == 0) Hold.FrameOp.MEMORY else Hold.FrameOp.KEEP } +
        (0 until p.retentionFrames).map { if (it == 0) Hold.FrameOp.RETENTION else Hold.FrameOp.KEEP }

/** The colours shown at test: the memory colours with the changed item swapped. */
fun Hold.testColors(p: HoldParams): List<Int> = p.colors.mapIndexed { i, color ->
    if (i == p.changedIndex) {
        // An index set without a new colour throws IllegalStateException. A null index leaves
        // every colour unchanged.
        checkNotNull(p.changedTo) { "a changed item without its new colour" }
    } else {
        color
    }
}

/** Square rects grouped by colour, in first-seen colour order. */
fun Hold.squareGroups(
    points: List<XY>,
    colors: List<Int>,
    side: Double,
    width: Double,
    svh: Double,
): List<HoldSquareGroup> {
    val centerX = width / 2.0
    // Points are offsets from this centre, and each square is centred on its point.
    val centerY = 42.0 * svh
    val groups = LinkedHashMap<Int, MutableList<FieldRect>>()
    for ((i, xy) in points.withIndex()) {
        // colors must have an entry for every point.
        val rects = groups.getOrPut(colors[i]) { ArrayList() }
        val x = centerX + xy.x
        val half = side / 2.0
        val y = xy.y + centerY - half
        rects.add(FieldRect(x - half, y, side, side))
    }
    return groups.entries.map { (color, rects) -> HoldSquareGroup(palette[color], rects) }
}

/** About 500 ms after sync, rounded to a whole number of frames. */
fun Hold.plannedOnset(syncMs: Double, frameMs: Double): Double =
    syncMs + jsRound(500.0 / frameMs) * frameMs

/**
 * Responses are accepted for 3000 ms from test onset.
 */
fun Hold.responseWindow(testOnsetMs: Double): ResponseWindow =
    ResponseWindow(testOnsetMs, 3000.0 + testOnsetMs)

fun Hold.practiceNote(plan: TrialPlan): Hold.PracticeNote? {
    if (!plan.isPractice) return null
    val hold = plan.params.hold ?: return null
    return if (hold.change) Hold.PracticeNote.CHANGED else Hold.PracticeNote.SAME
}

fun Hold.outcome(
    plan: TrialPlan,
    params: HoldParams,
    plannedOnsetMs: Double,
    onsetMs: Double?,
    memoryOffsetMs: Double?,
    testOnsetMs: Double,
    framesObserved: Int?,
    dropped: Boolean,
    enabledAtMs: Double?,
    response: PadAnswer?,
    earlyPresses: Int,
    note: String?,
): TrialOutcome {
    val timing = TimingInfo(
        plannedOnsetMs,
        onsetMs,
        memoryOffsetMs,
        params.memoryFrames + params.retentionFrames,
        framesObserved,
        dropped,
        responseEnabledPerfMs = enabledAtMs,
        responsePerfMs = response?.perfMs,
        testOnsetPerfMs = testOnsetMs,
    )
    // A dropped frame takes precedence, so a dropped trial with no answer reads as dropped-frame.
    val invalidReason = when {
        dropped -> "dropped-frame"
        response == null -> "timeout"
        else -> null
    }
    return TrialOutcome(
        params,
        HoldResponse(response?.let { if (it.value == "different") "different" else "same" }),
        response?.let { it.perfMs - testOnsetMs },
        timing,
        invalidReason == null,
        invalidReason,
        response?.inputMethod,
        earlyPresses,
        if (plan.isPractice) note else null,
        900.0,
    )
}
