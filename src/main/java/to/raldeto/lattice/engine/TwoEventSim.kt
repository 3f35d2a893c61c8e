package to.raldeto.lattice.engine

/**
 * A synthetic responder for the two-event engines, working in the
 * rate-rises-with-delta space ([Direction.INCREASING]):
 *
 * - SINGLE trials, or trials without a delta -> reports TWO with the [bias] rate;
 * - other trials -> reports TWO with [pYes], rising with delta past [theta]
 *   toward the [upper] ceiling.
 *
 * Returns 2 for "two heard", 1 for "one heard".
 */
fun fusionObserver(
    /** True threshold delta. */
    theta: Double,
    /** [pYes] logistic slope. */
    slope: Double,
    /** [pYes] ceiling. */
    upper: Double = 0.97,
    /** The SINGLE / no-delta report rate. */
    bias: Double = 0.05,
): (TwoEventCondition, Double?, Rng) -> Int {
    return { condition, delta, rng ->
        if (condition != TwoEventCondition.SINGLE && delta != null) {
            if (rng() < pYes(delta, theta, slope, 0.05, upper, Direction.INCREASING)) 2 else 1
        } else {
            // SINGLE trials, and trials with no delta, ignore theta and answer from the bias rate
            // alone.
            if (rng() < bias) 2 else 1
        }
    }
}

/**
 * Run one synthetic two-event round on the headless [simulateRound], answering
 * each planned trial with [observer].
 */
fun simulateTwoEventRound(
    mode: TwoEventEngineMode,
    state: SimState,
    observer: (TwoEventCondition, Double?, Rng) -> Int?,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    audioPath: AudioPath = AudioPath.WIRED,
    startedAt: String? = null,
    sessionId: String = "s0",
): SimRound {
    val options =
        SimOptions(
            seed = seed,
            rngSeed = rngSeed,
            settings = settings,
            device = DeviceInfo.simulated(refreshHz).copy(audioPath = audioPath),
            practice = practice,
            startedAt = startedAt,
            sessionId = sessionId,
        )
    // Fails fast if the controller plans params that carry no two-event condition.
    return simulateRound(mode, state, options) { plan, rng, i ->
        val c = requireNotNull(mode.spec.conditionOf(plan.params)) {
            "the ${mode.id.rawValue} controller planned ${plan.params.kind} params"
        }
        // The observer gets the planned condition and delta, and may return null to skip
        // answering.
        val resp = observer(c, mode.spec.valueOf(plan.params), rng)
        // A null from the observer becomes an unanswered trial: no reaction time, the answered
        // flag false, and reason "no-response". Trial i is timed from 1000 + i × 1800 ms, so trial
        // 2 starts at 4600 ms.
        SimAnswer(
            OneTwoResponse(resp),
            if (resp != null) 700.0 else null,
            resp != null,
            if (resp == null) "no-response" else null,
            simTiming(1000.0 + i * 1800.0, 50.0, 250.0, 700.0),
        )
    }
}
