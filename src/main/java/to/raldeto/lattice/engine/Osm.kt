package to.raldeto.lattice.engine

import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min

/** The mask kind's engine mode instance. */
val osmMode: EngineMode
    get() = MaskMode()

/** The direction whose raw value is [rawValue], or null if there is none. */
fun Mask.direction(rawValue: String): GapDirection? =
    directions.firstOrNull { it.rawValue == rawValue }

/** The angle, in radians, at which the pad paints the gap. */
fun Mask.gapAngle(d: GapDirection): Double = when (d) {
    GapDirection.RIGHT -> 0.0
    // Y grows downward here, as top + xy.y shows, so DOWN is +π/2.
    GapDirection.DOWN -> kotlin.math.PI / 2
    GapDirection.LEFT -> kotlin.math.PI
    GapDirection.UP -> -kotlin.math.PI / 2
}

/** Everything of one mask drawn from its params + the device units. `width` is the
 * pad's width. */
fun Mask.figure(p: OsmParams, width: Double, svh: Double): MaskFigure {
    val centre = width / 2
    val top = 42.0 * svh
    val d = min(width, 100.0 * svh)
    val ringDiameter = 0.04 * d
    val stroke = max(2.0, d * 0.006)
    // The ratio cancels, so while ringDiameter is nonzero this is always asin(0.25), about 0.253
    // rad, the gap's half-width.
    val half = asin(min(1.0, 0.25 * ringDiameter / 2 / (ringDiameter / 2)))
    val centres = ringCentres(svh * 20.0, p.rotationDeg)
    val rings = centres.mapIndexed { i, xy ->
        val a = gapAngle(p.gaps[i])
        // The arc runs from just past the gap round to just before it, so the 2·half gap centred
        // on angle a stays unpainted.
        MaskFigure.Ring(centre + xy.x, top + xy.y, a + half, a - half + 2 * kotlin.math.PI)
    }
    val target = centres[p.targetIndex]
    val dotOffset = ringDiameter * 1.6 / 2
    val dotRadius = 0.008 * d / 2
    val corners = listOf(
        XY(-1.0, -1.0), XY(1.0, -1.0), XY(-1.0, 1.0), XY(1.0, 1.0),
    )
    val dots = corners.map { XY(target.x + centre + it.x * dotOffset, top + target.y + it.y * dotOffset) }
    return MaskFigure(ringDiameter / 2, stroke, half, rings, dotRadius, dots)
}

/** The frame plan: how many frames carry rings and how many carry the dots alone. */
fun Mask.frameOps(p: OsmParams): List<Mask.FrameOp> {
    // Only the first ring frame draws; if ringFrames is 0 the plan starts with the dots alone.
    val on = (0 until p.ringFrames).map {
        if (it == 0) Mask.FrameOp.RINGS_AND_DOTS else Mask.FrameOp.KEEP
    }
    val off = (0 until p.trailFrames).map {
        if (it == 0) Mask.FrameOp.DOTS_ONLY else Mask.FrameOp.KEEP
    }
    return on + off
}

/** Planned onset = synced time + 500 ms rounded to a whole number of frames. */
fun Mask.plannedOnset(syncMs: Double, frameMs: Double): Double =
    syncMs + jsRound(500.0 / frameMs) * frameMs

/** The response window opens once both the minimum delay after onset and the motor
 * latency after offset have passed, and stays open for 3 s. */
fun Mask.responseWindow(onsetMs: Double, offsetMs: Double): ResponseWindow {
    // With onset 1000 and offset 1200, the window opens at max(1250, 1300) = 1300 and closes at
    // 4300.
    val start = max(onsetMs + 250.0, offsetMs + 100.0)
    return ResponseWindow(start, 3000.0 + start)
}

/** What host UI shows on a practice trial: the gap of the target ring. */
fun Mask.practiceNote(plan: TrialPlan): GapDirection? {
    if (!plan.isPractice) return null
    val p = plan.params.osm ?: return null
    return p.gaps[p.targetIndex]
}

/** Scoring. A dropped-frame trial is not scored. */
fun Mask.outcome(
    plan: TrialPlan,
    plannedOnsetMs: Double,
    onsetMs: Double,
    offsetMs: Double,
    ringOffsetMs: Double?,
    framesObserved: Int?,
    dropped: Boolean,
    enabledAtMs: Double?,
    response: MaskAnswer?,
    earlyPresses: Int,
    note: String?,
): TrialOutcome {
    val p = plan.params.osm
        ?: throw IllegalArgumentException("Mask.outcome was given ${plan.params.kind} params")
    val timing = TimingInfo(
        plannedOnsetPerfMs = plannedOnsetMs,
        actualOnsetPerfMs = onsetMs,
        actualOffsetPerfMs = offsetMs,
        framesPlanned = p.ringFrames + p.trailFrames,
        framesObserved = framesObserved,
        droppedFrame = dropped,
        responseEnabledPerfMs = enabledAtMs,
        responsePerfMs = response?.perfMs,
        maskOnsetPerfMs = ringOffsetMs ?: offsetMs,
    )
    // A dropped frame outranks a timeout, so it is the reason even when no answer came.
    val invalidReason = if (dropped) "dropped-frame" else if (response == null) "timeout" else null
    return TrialOutcome(
        params = plan.params,
        response = OsmResponse(response?.value),
        rtMs = response?.let { it.perfMs - onsetMs },
        timing = timing,
        valid = invalidReason == null,
        invalidReason = invalidReason,
        inputMethod = response?.inputMethod,
        earlyPresses = earlyPresses,
        note = if (plan.isPractice) note else null,
    )
}
