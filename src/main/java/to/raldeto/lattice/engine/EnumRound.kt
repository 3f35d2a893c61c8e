package to.raldeto.lattice.engine

import kotlin.math.ceil
import kotlin.math.min

// ── #viewport → #geometry ───────────────────────────────────────────────────

/**
 * Stimulus region and dot diameter for a viewport.
 */
fun Count.geometry(
    widthPx: Double,
    svhPx: Double,
    level: String? = null,
): EnumGeometry {
    // 100 * svhPx is the full viewport height. For width 1000 and svh 8, minSide is min(1000, 800)
    // = 800, giving a 24 px diameter, or 40 px for beginner.
    val minSide = min(widthPx, 100.0 * svhPx)
    return EnumGeometry(
        region = PxSize(w = min(widthPx * regionWFracVw, regionMaxWPx), h = svhPx * 50.0),
        diameter = minSide * (if (level == Count.Beginner.variant) Count.Beginner.itemDiameterFrac else itemDiameterFrac),
    )
}

// ── #plan → #exposure (materialize) ─────────────────────────────────────────

/**
 * Places the dots for [p] in [g] and returns params carrying the normalized
 * points. Throws [EnumPlacementError] when all 20 placement seeds fail.
 */
@Throws(EnumPlacementError::class)
fun Count.materialize(p: EnumParams, g: EnumGeometry): Count.Materialized {
    val spec = Count.PlacementSpec(
        p.n,
        g.region,
        g.diameter,
        2.5 * g.diameter,
        1.0 * g.diameter,
        400,
    )
    // Up to 20 seeds are tried. If none places all n dots, the trial throws instead of showing
    // fewer dots.
    val placed = placeDotsRobust(p.seed, spec, 20)
        ?: throw EnumPlacementError(p.n, p.seed)
    val w = g.region.w
    val h = g.region.h
    // Points are normalized to the region; the diameter stays in pixels.
    val xy = placed.points.map { listOf((it.x + w / 2.0) / w, (it.y + h / 2.0) / h) }
    return Count.Materialized(
        params = p.copy(
            seedUsed = placed.seedUsed,
            positions = xy,
            regionPx = PxSize(w, h),
            diameterPx = g.diameter,
        ),
        points = placed.points,
    )
}

// ── run scaffolding ─────────────────────────────────────────────────────────

fun Count.maskLayout(g: EnumGeometry, maskFrames: Int): Count.MaskLayout {
    val block = g.diameter / 2.0
    // Half-diameter cells cover the region plus one diameter on each side. For w 560 and d 24:
    // (560 + 48) / 12 = 50.67, so 51 cols and width 612.
    val cols = ceil((g.region.w + 2 * g.diameter) / block).toInt()
    val rows = ceil((g.region.h + 2 * g.diameter) / block).toInt()
    // distinct equals the number of even mask frames in frameSchedule. For 12 mask frames this gives
    // 6 masks, indices 0 through 5.
    return Count.MaskLayout(
        block = block,
        cols = cols,
        rows = rows,
        distinct = ceil(maskFrames / 2.0).toInt(),
        width = cols * block,
        height = rows * block,
    )
}

/** The fixed frame stream: items on the first exposure frame, holds for the rest, then the alternating mask. */
fun Count.frameSchedule(exposureFrames: Int, maskFrames: Int): List<Count.FrameOp> =
    (0 until exposureFrames).map { if (it == 0) Count.FrameOp.Items else Count.FrameOp.Hold } +
            (0 until maskFrames).map { if (it % 2 == 0) Count.FrameOp.Mask(it / 2) else Count.FrameOp.Hold }

/**
 * Onset target: 500 ms after [syncTs], rounded to whole frames of [frameMs].
 */
fun Count.onsetTarget(syncTs: Double, frameMs: Double): Double =
    syncTs + jsRound(500.0 / frameMs) * frameMs

/** Response window: starts 100 ms after [offsetTs]; 3000 ms timeout. */
fun Count.responseWindow(offsetTs: Double): Count.ResponseWindow {
    // The timeout falls 3100 ms after offset.
    val start = offsetTs + responseEnableAfterTendMs
    return Count.ResponseWindow(enableAt = start, timeoutAt = responseTimeoutMs + start)
}

fun Count.revealMs(level: String?): Double =
    if (level == Count.Beginner.variant) Count.Beginner.revealMs else practiceRevealMs

// ── #outcome (pure) ─────────────────────────────────────────────────────────

/**
 * Invalid reasons: dropped frame first, then timeout. Correctness (n vs
 * reported) is the controller's judgment from response and params.
 */
fun Count.outcome(
    p: EnumParams,
    plannedOnsetPerfMs: Double,
    onsetTs: Double,
    offsetTs: Double,
    framesPlanned: Int,
    framesObserved: Int?,
    dropped: Boolean,
    maskOnsetPerfMs: Double?,
    responseEnabledPerfMs: Double?,
    key: String?,
    responsePerfMs: Double?,
    inputMethod: InputMethod?,
    earlyPresses: Int,
    note: String?,
): TrialOutcome {
    val timing = TimingInfo(
        plannedOnsetPerfMs = plannedOnsetPerfMs,
        actualOnsetPerfMs = onsetTs,
        actualOffsetPerfMs = offsetTs,
        framesPlanned = framesPlanned,
        framesObserved = framesObserved,
        droppedFrame = dropped,
        maskOnsetPerfMs = maskOnsetPerfMs,
        responseEnabledPerfMs = responseEnabledPerfMs,
        responsePerfMs = if (key == null) null else responsePerfMs,
    )
    // A dropped frame takes precedence, so a trial with a key press is still invalid when a frame
    // dropped.
    val invalidReason = when {
        dropped -> "dropped-frame"
        key == null -> "timeout"
        else -> null
    }
    // Any key other than "?" is parsed as an integer, and a non-numeric key throws.
    val reported = when {
        key == null -> Answer.Timeout
        key == "?" -> Answer.Unknown
        else -> Answer.Value(key.toInt())
    }
    // RT runs from stimulus onset, not from the start of the response window.
    return TrialOutcome(
        params = p,
        response = EnumResponse(reported),
        rtMs = if (key == null || responsePerfMs == null) null else responsePerfMs - onsetTs,
        timing = timing,
        valid = invalidReason == null,
        invalidReason = invalidReason,
        // an input method is recorded only when a key was given
        inputMethod = if (key != null) inputMethod else null,
        earlyPresses = earlyPresses,
        note = note,
        noteMs = revealMs(p.level),
    )
}
