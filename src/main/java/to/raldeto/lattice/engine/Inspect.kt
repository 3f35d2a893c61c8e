package to.raldeto.lattice.engine

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// The Inspection Task (IT) protocol constants.
object Inspect {
    const val staircaseTrials = 11
    const val burnInRounds = 2
    const val trialsPerRound = 13
    const val maxInvalidTrials = 2
    const val legRatio = 1.25
    const val longLegFrac = 0.18
    const val legSeparationFrac = 0.12
    const val exposureMaxMs = 200.0
    const val maskMs = 300.0
    const val maskBarWidthFrac = 0.05
    const val maskMarginFrac = 0.03
    const val fixationMs = 500.0
    const val responseEnableAfterTendMs = 100.0
    const val responseTimeoutMs = 2500.0
    const val foreground = "#ffffff"
    const val background = "#202020"
    const val lineWidthFrac = 0.006
    const val minLineWidthPx = 3.0
    const val catchTrials = 2
    const val catchExposureMs = 500.0

    const val practiceRevealMs = 900.0
    const val itiMs = 400.0
    /**
     * One exposure per entry, used in list order, so four in all.
     */
    val practiceExposuresMs = listOf(300.0, 300.0, 150.0, 150.0)

    // The mask tile sequence may be regenerated at most once per this many host
    // frames. 1 = fully dynamic; larger = progressively more static.
    const val maskRerandomEveryFrames = 2

    val timingReasons = listOf("dropped-frame", "timeout")

    object Posterior {
        val slopes = listOf(4.0, 7.0, 12.0, 20.0, 32.0)
        val uppers = listOf(0.9, 0.95, 0.99)
        const val lower = 0.5
        const val reportAt = 0.8
        const val thetaMin = 5.0
        const val thetaMax = 300.0
        // The theta grid runs from 5 to 300 in steps of 1, giving 296 points.
        const val thetaStep = 1.0
    }

    object Staircase {
        const val firstRoundStartMs = 133.0
        const val upRule = 1
        const val downRule = 3
        const val coarseStepMs = 33.3
        const val fineStepMs = 16.67
        const val reversalsToFine = 1
    }

    // One frame of the exposure.
    sealed interface FrameOp {
        data object Figure : FrameOp
        data object Keep : FrameOp
        data class Mask(val index: Int) : FrameOp
    }
}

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
    return ResponseWindow(enableAtMs = opensAt, timeoutAtMs = opensAt + 2500.0)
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
        plannedOnsetPerfMs = plannedOnsetMs,
        actualOnsetPerfMs = onsetMs,
        actualOffsetPerfMs = offsetMs,
        framesPlanned = params.exposureFrames + params.maskFrames,
        framesObserved = framesObserved,
        droppedFrame = dropped,
        responseEnabledPerfMs = enabledAtMs,
        maskOnsetPerfMs = maskOnsetMs,
        responsePerfMs = response?.perfMs,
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
        valid = invalid == null,
        invalidReason = invalid,
        inputMethod = response?.inputMethod,
        earlyPresses = earlyPresses,
        note = if (plan.isPractice) note else null,
        noteMs = 900.0,
    )
}
