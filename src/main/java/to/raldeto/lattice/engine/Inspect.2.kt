package to.raldeto.lattice.engine

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

public val inspectMode: EngineMode
    get() = InspectMode()

/**
 * Figure rows centred at 42vh; the mask cluster overlaps the cells by
 * 0.03 * unit per side. The row shift never drops below 3 px.
 */
public fun Inspect.geometry(width: Double, svh: Double): InspectGeometry {
    val center = width / 2
    // svh is one percent of viewport height, so unit is the smaller of width and full height;
    // width 400 with svh 8 gives unit 400 and cell 72.
    val unit = min(width, 100.0 * svh)
    val cell = 0.18 * unit
    val arrowW = 0.12 * unit
    val overlap = 0.03 * unit
    // Top edge that centres the cell on 42 svh: with svh 8 and cell 72 this is 336 - 36 = 300.
    val cellTop = 42.0 * svh - cell / 2
    val halfArrow = arrowW / 2
    return InspectGeometry(
        cell,
        cell / 1.25,
        arrowW,
        cellTop,
        max(3.0, 0.006 * unit),
        center - halfArrow,
        center + halfArrow,
        0.05 * unit,
        cellTop - overlap,
        cell + 2.0 * overlap,
    )
}

/** One noise frame per displayed mask, half as many as mask frames. */
public fun Inspect.noiseFrames(p: InspectParams, g: InspectGeometry): List<ByteArray> {
    // Rounds up so an odd count still gets its last mask: 5 mask frames give 3 masks, indices 0, 1
    // and 2.
    val maskCount = ceil(p.maskFrames / 2.0).toInt()
    return Count.maskFrames(p.seed, 8, g.rows, maskCount)
}

/** Figure on the first exposure frame, then a new mask on every second mask frame. */
public fun Inspect.frameOps(p: InspectParams): List<Inspect.FrameOp> =
    (0 until p.exposureFrames).map {
        if (it == 0) Inspect.FrameOp.Figure else Inspect.FrameOp.Keep
    } + (0 until p.maskFrames).map {
        // Mask indices must stay below the count built by noiseFrames.
        if (it % 2 == 0) Inspect.FrameOp.Mask(it / 2) else Inspect.FrameOp.Keep
    }

/** sync + (round(500/frameMs) frames) * frameMs. */
public fun Inspect.plannedOnset(syncMs: Double, frameMs: Double): Double =
    syncMs + jsRound(500.0 / frameMs) * frameMs

/** Window opens 250 ms after the measured onset and at least 100 ms after the offset. */
public fun Inspect.responseWindow(onsetMs: Double, offsetMs: Double): ResponseWindow {
    // Onset 1000 and offset 1200 give opens 1300 and closes 3800.
    val opensAt = max(onsetMs + 250.0, offsetMs + 100.0)
    return ResponseWindow(opensMs = opensAt, closesMs = opensAt + 2500.0)
}

/** Practice feedback names the correct side only. */
public fun Inspect.practiceNote(plan: TrialPlan): Side? =
    if (plan.isPractice) plan.params.inspect?.longer else null

/** Folds one attempted Inspect trial into its total outcome. */
public fun Inspect.outcome(
    plan: TrialPlan,
    plannedOnsetMs: Double,
    onsetMs: Double,
    offsetMs: Double?,
    maskOnsetMs: Double?,
    framesObserved: Int?,
    dropped: Boolean,
    enabledAtMs: Double?,
    response: PadAnswer?,
    earlyPresses: Int,
    note: String?,
): TrialOutcome {
    val params = plan.params.inspect ?: throw IllegalArgumentException("Inspect.outcome was given ${plan.params.kind} params")
    val timing = TimingInfo(
        plannedOnsetMs = plannedOnsetMs,
        actualOnsetMs = onsetMs,
        exposureOffsetMs = offsetMs,
        plannedFrames = params.exposureFrames + params.maskFrames,
        observedFrames = framesObserved,
        droppedFrame = dropped,
        enabledAtMs = enabledAtMs,
        maskOnsetMs = maskOnsetMs,
        responseEventMs = response?.perfMs,
    )
    val invalid = when {
        // A dropped frame outranks a missing response.
        dropped -> "dropped-frame"
        response == null -> "timeout"
        else -> null
    }
    return TrialOutcome(
        params = plan.params,
        response = InspectResponse(response?.let { if (it.value == "right") Side.RIGHT else Side.LEFT }),
        rtMs = response?.let { it.perfMs - onsetMs },
        timing = timing,
        isValid = invalid == null,
        invalidReason = invalid,
        inputMethod = response?.inputMethod,
        penaltyTrials = earlyPresses,
        emphasis = if (plan.isPractice) note else null,
        practiceLockoutMs = 900.0,
    )
}
