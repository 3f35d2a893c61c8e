package to.raldeto.lattice.engine

import kotlin.math.max

// Onset = syncTs + 500 ms, rounded to a whole number of frames.
fun Sync.onsetTime(syncTs: Double, frameMs: Double): Double =
    syncTs + jsRound(500.0 / frameMs) * frameMs

// Click n at n * ioiMs.
fun Sync.clickOffsets(p: SyncParams): List<Double> =
    (0 until p.pacedClicks).map { n -> n * p.ioiMs }

// Tap window [first - ioi/2 .. last + 16 * ioi]; paced part ends at last + ioi/2.
fun Sync.tapWindow(clicks: List<Double>, p: SyncParams): Sync.TapWindow {
    // clicks must be non-empty, because last() and first() throw otherwise. With ioi 500 and
    // clicks 0, 500, 1000, 1500, the window runs from -250 to 9500 and the paced part ends at
    // 1750.
    val last = clicks.last()
    val first = clicks.first() - p.ioiMs * 0.5
    val lastPaced = last + p.ioiMs * 0.5
    val endMs = p.ioiMs * 16.0 + last
    return Sync.TapWindow(first, endMs, lastPaced)
}

/** Done once >= [SyncParams.continuationTaps] taps are at or
 *  after [continuationFrom]. */
fun Sync.isDone(tapTimes: List<Double>, continuationFrom: Double, p: SyncParams): Boolean =
    tapTimes.count { it >= continuationFrom } >= p.continuationTaps

/** Outcome for a block whose audio was not scheduled. */
internal fun Sync.unscheduledOutcome(p: SyncParams, plannedOnset: Double): TrialOutcome =
    TrialOutcome(
        p,
        SyncResponse(emptyList(), emptyList()),
        null,
        TimingInfo(plannedOnset, null, null, 0, null, false),
        false,
        "audio-not-scheduled",
        null,
    )

/** Score + build the outcome for one finished block. */
internal fun Sync.blockOutcome(
    p: SyncParams,
    plannedOnset: Double,
    clicks: List<Double>,
    clickCtxTimes: List<Double>,
    taps: List<Double>,
    firstInputMethod: InputMethod?,
    enabledAt: Double,
    earlyPresses: Int,
    note: String?,
): TrialOutcome {
    // Only the first failure reason is kept as invalidReason.
    val v = scoreBlock(clicks, taps)
    // clicks must be non-empty; taps may be empty, which leaves lastTap null.
    val lastClick = clicks.last()
    val lastTap = taps.lastOrNull()
    // The end time is the later of the last click and the last tap, so taps after the final click
    // extend it.
    return TrialOutcome(
        p,
        SyncResponse(taps, clicks),
        null,
        timing = TimingInfo(
            plannedOnset,
            clicks.first(),
            if (lastTap != null) max(lastClick, lastTap) else lastClick,
            0,
            null,
            false,
            clickCtxTimes,
            clicks,
            null,
            enabledAt,
            lastTap,
        ),
        valid = v.valid,
        invalidReason = v.reasons.firstOrNull(),
        inputMethod = firstInputMethod,
        earlyPresses = earlyPresses,
        note = note,
        noteMs = 1200.0,
    )
}
