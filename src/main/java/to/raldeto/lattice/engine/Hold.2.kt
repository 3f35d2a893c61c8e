package to.raldeto.lattice.engine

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
        enabledAtMs = enabledAtMs,
        responseAtMs = response?.perfMs,
        testOnsetMs = testOnsetMs,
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
