package to.raldeto.lattice.engine

import kotlin.math.floor
import kotlin.math.sqrt

/**
 * The engine the "Merge" mode calls.  Pure: given the generator's plan and the device's clock,
 * it produces the trial's TrialOutcome.  No rendering, no randomness, no I/O.
 */

// ---- swipe lattice (all pure functions of the arena) -----------------------------------------

/** The 5x5 lattice: cell i's offset from the lattice centre, in pitch units. */
fun Merge.cellOffset(cell: Int): XY = XY((cell % 5) - 2.0, (cell / 5) - 2.0)

/** The lattice rect for a given arena centre and shorter edge (a pure function of the arena). */
fun Merge.lattice(cx: Double, fixY: Double, minEdge: Double): MergeLattice {
    // Pitch is at least 48 px: a 1000 px edge gives 30, so 48 is used.
    val pitch = Math.max(0.03 * minEdge, 48.0)
    // With pitch at least 48, the 3 floor never applies; pitch 48 gives dotR 12.
    val dotR = Math.max(3.0, 0.5 * pitch) / 2.0
    return MergeLattice(pitch, dotR, cx, fixY)
}

/** Where a lattice cell's dot sits, in arena pixels. */
fun Merge.cellCentre(l: MergeLattice, cell: Int): XY {
    val off = cellOffset(cell)
    return XY(l.cx + off.x * l.pitch, l.cy + off.y * l.pitch)
}

/** The 5x5 lattice's side, arena pixels -- the touch region's edge. */
fun Merge.latticeSide(l: MergeLattice): Double = sqrt(25.0) * l.pitch

/** What cell is under this point, or null if it is outside the lattice rect. */
fun Merge.cellAt(l: MergeLattice, x: Double, y: Double): Int? {
    // The rect spans five pitches centred on the lattice centre, so each cell's area is its dot
    // plus half a pitch either side.
    val left = l.cx - latticeSide(l) / 2.0
    val top = l.cy - latticeSide(l) / 2.0
    val col = floor((x - left) / l.pitch)
    val row = floor((y - top) / l.pitch)
    // Right and bottom edges are exclusive, and points left of or above the rect floor to negative
    // and fall through to null. The index is row-major, matching cellOffset.
    if (col >= 0.0 && col < 5.0 && row >= 0.0 && row < 5.0) return row.toInt() * 5 + col.toInt()
    return null
}

/** The received-cell ring radius, arena pixels: dot radius + 3. */
fun Merge.ringRadius(l: MergeLattice): Double = l.dotR + 3.0

/** The practice acceptance circle's radius. */
fun Merge.practiceRingRadius(l: MergeLattice): Double = l.pitch * 0.45

// ---- the start-on-SYNC timing ----------------------------------------------------------------

/** t0 = SYNC + round(500 / frame) x frame -- the frame boundary nearest SYNC + 500 ms. */
fun Merge.t0(syncMs: Double, frameMs: Double): Double =
    syncMs + jsRound(500.0 / frameMs) * frameMs

/** The frame plan: halfFrames hold the first codes, then one blank frame followed by
 * (isiFrames-1) hold frames, then halfFrames hold the second codes.  With no ISI both codes
 * are shown together. */
fun Merge.framePlan(p: MergeParams): List<MergeFrame> {
    val half = p.halfFrames ?: 1
    // Without an ISI the plan is only one half's length, e.g. halfFrames 3 gives BOTH, HOLD, HOLD.
    if (p.isiFrames == 0) return holdPlan(half, MergeFrame.BOTH)
    return holdPlan(half, MergeFrame.HALF1) +
        (0 until p.isiFrames).map { if (it == 0) MergeFrame.BLANK else MergeFrame.HOLD } +
        holdPlan(half, MergeFrame.HALF2)
}

private fun holdPlan(frames: Int, cells: MergeFrame): List<MergeFrame> =
    listOf(cells) + List(Math.max(0, frames - 1)) { MergeFrame.HOLD }

/** The response window: [offset+300, offset+4300] -- opens 300 ms after the offset, 4 s long. */
fun Merge.responseWindow(offsetMs: Double): ResponseWindow {
    val open = offsetMs + 300.0
    return ResponseWindow(open, 4000.0 + open)
}

/** Each item's presentation timestamp, read off the flip trace.  Without an ISI it is the
 * onset itself; otherwise the stamps of each half's first frame, skipping any frame the trace
 * does not reach. */
fun Merge.itemOnsets(p: MergeParams, frameStamps: List<Double>, onsetMs: Double): List<Double> {
    if (p.isiFrames == 0) return listOf(onsetMs)
    // Frame halfFrames + isiFrames starts the second half: halfFrames 3, isiFrames 2 puts it at
    // index 5. A short trace yields fewer than two stamps.
    return listOf(0, (p.halfFrames ?: 1) + p.isiFrames).mapNotNull { frameStamps.getOrNull(it) }
}

// ---- the data record -------------------------------------------------------------------------

fun Merge.response(padValue: String?): MergeResponse = MergeResponse(reportedCell = padValue?.toIntOrNull())

/** Build the Merge trial's outcome record; rtMs is measured from the shown offset. */
fun Merge.outcome(
    plan: TrialPlan,
    t0: Double,
    shown: Shown,
    answer: PadAnswer?,
    enabledAtMs: Double?,
    earlyPresses: Int,
    note: String?
): TrialOutcome {
    val params = plan.params.merge
        ?: throw IllegalArgumentException("Merge.outcome was given ${plan.params.kind} params")
    val timing = TimingInfo(
        plannedOnsetPerfMs = t0, actualOnsetPerfMs = shown.onsetMs, actualOffsetPerfMs = shown.offsetMs,
        framesPlanned = framePlan(params).size, framesObserved = shown.framesObserved, droppedFrame = shown.dropped,
        emptyList(), emptyList(), null, enabledAtMs, answer?.perfMs,
        itemOnsetsPerfMs = itemOnsets(params, shown.frameStamps, shown.onsetMs)
    )
    // A dropped frame outranks a timeout, and valid only means answered without a drop; the
    // reported cell is not checked.
    val errorCode =
        if (shown.dropped) "dropped-frame" else if (answer == null) "timeout" else null
    return TrialOutcome(
        params = plan.params,
        response = response(answer?.value),
        rtMs = answer?.let { it.perfMs - shown.offsetMs },
        timing = timing,
        valid = errorCode == null,
        invalidReason = errorCode,
        inputMethod = answer?.inputMethod,
        earlyPresses = earlyPresses,
        note = if (plan.isPractice) note else null,
        noteMs = 600.0
    )
}
