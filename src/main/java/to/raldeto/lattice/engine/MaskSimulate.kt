/*
 * Simulates Mask rounds without a human observer. substitutionObserver answers each trial from a
 * psychometric probability of the trial's trail. simulateMaskRound builds options through
 * maskSimOptions and hands simulateRound a callback. For each planned trial, that callback asks
 * the observer for a direction and wraps it in an answer, with fixed timing from maskSimTiming.
 */
package to.raldeto.lattice.engine

import kotlin.math.floor

/**
 * A simulated observer: with the psychometric probability for the trial's trail it reports the
 * target's gap direction, otherwise a uniformly chosen wrong direction.
 */
fun substitutionObserver(
    theta: Double = 180.0, slope: Double = 50.0, upper: Double = 0.95,
): (OsmParams, Rng) -> GapDirection = { p, rng ->
    val actual = p.gaps[p.targetIndex]
    val pYes = pYes(p.trailMs, theta, slope, 0.25, upper, Direction.DECREASING)
    if (rng() < pYes) actual
    else {
        // The identity check removes only the target's own entry, leaving the other directions as
        // equally likely wrong answers.
        val wrongs = Mask.directions.filter { it !== actual }
        // Scales a draw to an index: with three wrongs, a draw of 0.7 gives 2.1, floored to index
        // 2.
        wrongs[floor(rng() * wrongs.size).toInt()]
    }
}

/** The trail solved from the psychometric: `θ + s·log(1/(0.5/(upper − 0.25)) − 1)`. */
fun mask75(
    theta: Double = 180.0, slope: Double = 50.0, upper: Double = 0.95,
): Double = theta + slope * log(1.0 / (0.5 / (upper - 0.25)) - 1.0)

/**
 * The motion ends after ring plus trail frames. For example, 3 ring and 6 trail frames at
 * 16.67 ms end 150 ms after t0.
 */
fun maskSimTiming(
    t0: Double, p: OsmParams, frameMs: Double, dropped: Boolean = false,
): TimingInfo = TimingInfo(
    plannedOnsetPerfMs = t0, actualOnsetPerfMs = t0,
    actualOffsetPerfMs = t0 + (p.ringFrames + p.trailFrames) * frameMs,
    framesObserved = p.ringFrames + p.trailFrames,
    framesPlanned = p.ringFrames + p.trailFrames,
    droppedFrame = dropped,
    maskOnsetPerfMs = t0 + 400.0, responseEnabledPerfMs = t0 + 900.0,
)

/**
 * Builds the options on a simulated device at refreshHz, whose frame length later drives the
 * simulated offset.
 */
fun maskSimOptions(
    seed: String, rngSeed: Long, settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0, practice: Boolean = false, startedAt: String? = null,
    sessionId: String = "s0",
): SimOptions = SimOptions(
    seed = seed, rngSeed = rngSeed, settings = settings,
    device = DeviceInfo.simulated(refreshHz), practice = practice,
    startedAt = startedAt, sessionId = sessionId, "m", true,
)

fun simulateMaskRound(
    state: SimState, observer: (OsmParams, Rng) -> GapDirection?,
    seed: String, rngSeed: Long, settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0, practice: Boolean = false, startedAt: String? = null,
    sessionId: String = "s0",
): SimRound {
    // Options are built before the round so the callback can read options.device.frameMs.
    val options = maskSimOptions(seed, rngSeed, settings, refreshHz, practice, startedAt, sessionId)
    return simulateRound(MaskMode(), state, options) { plan, rng, i ->
        val p = requireNotNull(plan.params.osm) { "the Mask controller planned a trial of another kind" }
        // A null direction stands for no response, so the answer is marked invalid as a timeout
        // with no response time.
        val gap = observer(p, rng)
        // Trial index i sets the onset: trial 2 starts at 2 × 2700 + 1000 = 6400 ms.
        SimAnswer(
            response = OsmResponse(gap),
            rtMs = if (gap == null) null else 900.0,
            valid = gap != null,
            invalidReason = if (gap == null) "timeout" else null,
            timing = maskSimTiming(i * 2700.0 + 1000.0,
                p, options.device.frameMs),
        )
    }
}
