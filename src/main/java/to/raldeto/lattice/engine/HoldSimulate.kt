package to.raldeto.lattice.engine

import kotlin.math.max
import kotlin.math.min

// Hold observer model for simulation: a slot observer with a lapse rate and a
// guess rate. Observer constants are sim-only.

/** Geometry the simulated Hold trials are materialized against. */
val holdSimGeometry: HoldGeometry = holdGeometry(390.0, 8.44)

/**
 * A slot observer: with probability [lapse] it answers by a coin flip;
 * otherwise it detects the trial correctly with probability min(1, k/n),
 * and else reports "different" with probability [guess].
 */
fun slotObserver(k: Double = 3.5, lapse: Double = 0.04, guess: Double = 0.5): (HoldParams, Rng) -> String =
    fn@{ p, rng ->
        if (rng() < lapse) return@fn if (rng() < 0.5) "different" else "same"
        // With k = 3.5 and n = 7 the trial is detected half the time. For n ≤ k it is always
        // detected unless a lapse occurs.
        if (rng() >= min(1.0, k / p.n)) return@fn if (rng() < guess) "different" else "same"
        if (p.change) "different" else "same"
    }

/**
 * The span at which [slotObserver] with an even guess reaches 75% accuracy.
 */
fun slotSpan75(k: Double, lapse: Double): Double = max(k, 2.0 * k * (1.0 - lapse))

/**
 * Synthetic TimingInfo for a Hold trial starting at [t0]: memory then retention
 * frames, with the response 700 ms after they end.
 */
fun holdSimTiming(t0: Double, p: HoldParams, frameMs: Double, dropped: Boolean = false): TimingInfo {
    // Both frame fields get the combined count. For 30 + 60 frames at 16.67 ms, the answer window
    // opens 1500 ms after t0.
    val kept = p.memoryFrames + p.retentionFrames
    val endMs = t0 + kept * frameMs
    return TimingInfo(
        plannedOnsetPerfMs = t0, actualOnsetPerfMs = t0,
        actualOffsetPerfMs = t0 + p.memoryFrames * frameMs,
        framesPlanned = kept, framesObserved = kept,
        droppedFrame = dropped,
        responseEnabledPerfMs = endMs,
        responsePerfMs = endMs + 700.0,
        testOnsetPerfMs = endMs,
    )
}

/**
 * Runs one simulated Hold round through the production controller and scoring,
 * answering each trial with [answer], and appends the results to [state].
 */
@Throws(HoldPlacementError::class)
fun driveHoldRound(
    state: SimState,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    startedAt: String? = null,
    sessionId: String = "s0",
    answer: (HoldParams, Rng, Int, Double) -> SimAnswer,
): SimRound {
    val mode = HoldMode()
    val device = DeviceInfo.simulated(refreshHz)
    val rng = Rng(rngSeed)
    val roundIndex = state.rounds.size
    val startedAtRound = startedAt ?: simStartedAt(roundIndex)
    val ids = RoundIds("h$roundIndex", sessionId, "p0", ModeId.HOLD, practice)
    val burnIn = mode.burnInRounds(settings)
    val draft = startRoundRecord(ids, seed, device, startedAtRound, "sim", state.rounds, burnIn)

    // Planning reads the pooled estimate that earlier valid, non-practice rounds left in the
    // state.
    val ctx = PlanContext(seed, device, state.pooled, practice)
    val controller = mode.planRound(ctx)
    val trials = mutableListOf<TrialRecord>()

    var i = 0
    // totalTrials is read again on every pass. A count that grows during the round is therefore
    // run to the end.
    while (i < controller.totalTrials) {
        // Materialize the planned trial against the sim geometry.
        val params = controller.nextTrial(i).params.hold?.let {
            materializeHoldParams(it, holdSimGeometry).params
        } ?: throw IllegalArgumentException("the Hold controller planned a trial of another kind")

        val observed = answer(params, rng, i, device.frameMs)
        val outcome = TrialOutcome(
            params, observed.response, observed.rtMs, observed.timing,
            observed.valid, observed.invalidReason, observed.inputMethod,
        )

        // Only an invalid trial whose reason is replaceable gets a replacement. The controller
        // sees the outcome first.
        controller.afterTrial(i, outcome)
        outcome.invalidReason?.let { reason ->
            if (!outcome.valid && reason in mode.replaceableReasons) controller.appendReplacement(i)
        }

        // Trial ids follow the round id, so trial 3 of round h2 is "h2-t3".
        trials += makeTrialRecord(ids, i, outcome, "${ids.roundId}-t$i", startedAtRound)
        i += 1
    }

    val finalized = finalizeRound(
        mode, draft, trials, state.rounds, state.trials,
        settings, controller.flags(), null, startedAtRound,
    )

    state.rounds = state.rounds + finalized.round
    state.trials = state.trials + trials
    // Practice and invalid rounds are still recorded, but they never move the pooled estimate.
    if (finalized.round.valid && !finalized.round.isPractice) {
        state.pooled = finalized.pooled
    }

    return SimRound(finalized, trials, controller.flags())
}

/**
 * Simulates one Hold round with [observer] answering each trial; a missing
 * report counts as a timeout.
 */
@Throws(HoldPlacementError::class)
fun simulateHoldRound(
    state: SimState,
    observer: (HoldParams, Rng) -> String,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    startedAt: String? = null,
    sessionId: String = "s0",
): SimRound = driveHoldRound(
    state, seed, rngSeed, settings, refreshHz, practice, startedAt, sessionId,
) { params, rng, i, frameMs ->
    val reported = observer(params, rng)
    // Trials start 2800 ms apart from 1000 ms, so trial 2 starts at 6600 ms. The 700 ms RT matches
    // the response offset in holdSimTiming.
    SimAnswer(
        response = HoldResponse(reported),
        rtMs = if (reported != null) 700.0 else null,
        valid = reported != null,
        invalidReason = if (reported == null) "timeout" else null,
        timing = holdSimTiming(1000.0 + i * 2800.0, params, frameMs),
    )
}
