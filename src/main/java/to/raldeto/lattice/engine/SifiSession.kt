/*
 * Simulates sifi rounds by feeding planned trials to an observer function that picks a reported
 * count from the trial params and an Rng. simulateSifiRound wraps a simulated device and the
 * options into SimOptions, then hands SifiMode and a per-trial callback to simulateRound. The
 * callback calls the observer once per trial and builds synthetic timing, and the observer's
 * answer decides whether the trial is valid.
 */
package to.raldeto.lattice.engine

/** Simulator observers. */
val alwaysTwoObserver: (SifiParams, Rng) -> Int? = { _, _ -> 2 }

/**
 * In the 1F2B condition, 2 is reported with probability pYes of deltaMs, using
 * Direction.DECREASING. Catch conditions report the correct count with catchAccuracy and the other
 * count otherwise.
 */
fun logisticObserver(
    theta: Double,
    slope: Double = 12.0,
    upper: Double = 0.85,
    lower: Double = 0.03,
    catchAccuracy: Double = 0.97,
): (SifiParams, Rng) -> Int? = { params, rng ->
    if (params.condition == SifiCondition.ONE_FLASH_TWO_BEEPS) {
        if (rng() < pYes(params.deltaMs, theta, slope, lower, upper, Direction.DECREASING)) 2 else 1
    } else if (params.condition == SifiCondition.TWO_FLASH_TWO_BEEPS) {
        if (rng() < catchAccuracy) 2 else 1
    } else {
        // Reached by every condition other than the two above, where 1 is the correct count.
        if (rng() < catchAccuracy) 1 else 2
    }
}

fun simulateSifiRound(
    state: SimState,
    observer: (SifiParams, Rng) -> Int?,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
): SimRound {
    val options = SimOptions(
        seed = seed,
        rngSeed = rngSeed,
        settings = settings,
        device = DeviceInfo.simulated(refreshHz),
        practice = practice,
        roundIdPrefix = "r",
    )
    // Quantizes deltaMs into frames. For example, if frameMs is 16.67 and deltaMs is 50,
    // jsRound(3.0) gives 3, plus 1 is 4 frames.
    val frameMs = options.device.frameMs
    return simulateRound(
        SifiMode(),
        state,
        options,
        { planning, rng, index ->
            val params = requireNotNull(planning.params.sifi) {
                "the Binding controller planned ${planning.params.kind} params"
            }
            val response = observer(params, rng)
            // Each trial starts 2 s after the previous one, with a 1 s lead-in.
            val onset = index * 2000.0 + 1000.0
            // Two-flash trials span the rounded frame count plus one; single flashes take one
            // frame. The second beep sits deltaMs after onset, and audioCtx is the same times in
            // seconds.
            val timing = simTiming(
                t0 = onset,
                offsetMs = (if (params.flashes == 2)
                    jsRound(params.deltaMs / frameMs).toInt() + 1
                else
                    1) * frameMs,
                enableMs = 250.0,
                respondMs = 600.0,
                framesPlanned = if (params.flashes == 2)
                    jsRound(params.deltaMs / frameMs).toInt() + 1
                else
                    1,
                framesObserved = if (params.flashes == 2)
                    jsRound(params.deltaMs / frameMs).toInt() + 1
                else
                    1,
                audio = if (params.beeps == 2) listOf(onset, params.deltaMs + onset) else listOf(onset),
                audioCtx = if (params.beeps == 2)
                    listOf(onset / 1000.0, (params.deltaMs + onset) / 1000.0)
                else
                    listOf(onset / 1000.0),
                avOffset = 0.0,
            )
            // A null observer answer becomes an invalid "no-response" trial with null rtMs;
            // otherwise rtMs is fixed at 600.
            SimAnswer(
                response = SifiResponse(reported = response),
                rtMs = response?.let { 600.0 },
                valid = response != null,
                invalidReason = if (response == null) "no-response" else null,
                timing = timing,
            )
        },
    )
}
