package to.raldeto.lattice.engine

/*
 * Inspect's reference observers and timing builder.
 */

/**
 * An idealized observer: it names the longer side with the probability given by a
 * logistic psychometric at the trial's exposure, and the other side otherwise.
 */
fun logisticInspector(
    theta: Double = 50.0,
    slope: Double = 12.0,
    upper: Double = 0.97
): (InspectParams, Rng) -> Side = observer@{ p, rng ->
    val early = pYes(
        x = p.exposureMs, theta = theta, slope = slope,
        lower = 0.5, upper = upper, direction = Direction.INCREASING
    )
    // `early` serves as the probability of naming the longer side; a miss names the other one.
    if (rng() < early) return@observer p.longer
    // A miss names the other side.
    if (p.longer == Side.LEFT) Side.RIGHT else Side.LEFT
}

/** The exposure at which [logisticInspector]'s psychometric (chance 0.5) reaches 80% correct. */
fun inspector80(
    theta: Double = 50.0,
    slope: Double = 12.0,
    upper: Double = 0.97
): Double {
    val chance = 0.5
    // This rescales 80% to its share of the chance-to-ceiling span; with defaults pTarget ≈ 0.638
    // and the result ≈ 56.8 ms.
    val pTarget = (0.80 - chance) / (upper - chance)
    // upper must exceed 0.80. At exactly 0.80 the log argument is 0 and the result is infinite,
    // and below it the result is NaN.
    return theta - slope * log(1 / pTarget - 1)
}

/** Synthesize Inspect trial timing on the frame grid. */
fun inspectSimTiming(
    t0: Double,
    p: InspectParams,
    frameMs: Double,
    dropped: Boolean = false
): TimingInfo {
    // The response frame follows exposure and mask: 3 + 2 frames at 16.67 ms puts it 83.3 ms after
    // t0.
    val responseFrame = t0 + (p.exposureFrames + p.maskFrames) * frameMs
    return TimingInfo(
        plannedOnsetPerfMs = t0,
        actualOnsetPerfMs = t0,
        actualOffsetPerfMs = responseFrame,
        framesObserved = p.exposureFrames + p.maskFrames,
        framesPlanned = p.exposureFrames + p.maskFrames,
        droppedFrame = dropped,
        responseEnabledPerfMs = responseFrame + 100,
        responsePerfMs = responseFrame + 600,
        maskOnsetPerfMs = t0 + p.exposureFrames * frameMs
    )
}

/**
 * Build the [SimOptions] for an Inspect run: a simulated device at [refreshHz] and mode code "i".
 */
fun inspectSimOptions(
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    startedAt: String? = null,
    sessionId: String = "s0"
): SimOptions = SimOptions(
    seed, rngSeed,
    settings,
    DeviceInfo.simulated(refreshHz),
    practice,
    startedAt, sessionId, "i", true
)

/**
 * Drive one Inspect round through [simulateRound], answering each trial with [observer];
 * a null answer is recorded as a timeout.
 */
fun simulateInspectRound(
    state: SimState,
    observer: (InspectParams, Rng) -> Side?,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    startedAt: String? = null,
    sessionId: String = "s0"
): SimRound {
    val options = inspectSimOptions(seed, rngSeed, settings, refreshHz, practice, startedAt, sessionId)
    return simulateRound(
        InspectMode(), state, options
    ) { plan, rng, i ->
        val p = requireNotNull(plan.params.inspect) { "the Inspect controller planned a trial of another kind" }
        val answer = observer(p, rng)
        // Answered trials get a fixed 600 ms RT, and a null answer becomes "timeout", one of
        // noAnswerReasons. Trial i starts at 1000 + 2200·i ms.
        SimAnswer(
            response = InspectResponse(answer),
            rtMs = if (answer != null) 600.0 else null,
            valid = answer != null,
            invalidReason = if (answer != null) null else "timeout",
            timing = inspectSimTiming(1000.0 + i * 2200.0, p, options.device.frameMs)
        )
    }
}
