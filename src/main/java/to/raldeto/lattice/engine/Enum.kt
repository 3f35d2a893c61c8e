/*
 * Simulates Count rounds end to end, with no real display or user. logisticCounter builds a random
 * observer. simulateEnumRound drives an EnumRoundController one trial at a time, builds frame
 * timing for each trial and records it, then finalizes the round and folds it into the shared
 * SimState. Calls on one SimState must run in order, because the round index comes from how many
 * rounds it already holds.
 */
package to.raldeto.lattice.engine

/** Shared enumeration (Count) mode instance. */
val enumMode: EngineMode = EnumMode()

/** Reference span: log(5/11) offset by the default threshold 6.6. */
val referenceSpan = log(0.4545454545454546) + 6.6

/** Default geometry, used when a trial's params carry no level. */
val enumPhoneGeometry = Count.geometry(390.0, 8.44)

/**
 * Simulated observer: reports the true count with a probability from a decreasing logistic;
 * otherwise answers Unknown with probability [unsure], else a neighbouring count within 3–11.
 */
fun logisticCounter(
    theta: Double = 6.6,
    slope: Double = 1.0,
    upper: Double = 0.95,
    lower: Double = 0.15,
    unsure: Double = 0.05,
): (Int, Rng) -> Answer<Int> = { nStar, rng ->
    when {
        // Each rng() call takes a fresh draw, so the Unknown test runs only after the
        // correct-answer test fails. With pYes 0.8 and unsure 0.05, Unknown comes out 0.2 × 0.05 =
        // 1% of the time.
        rng() < pYes(nStar.toDouble(), theta, slope, lower, upper, Direction.DECREASING) -> Answer.Value(nStar)
        rng() < unsure -> Answer.Unknown
        else -> {
            // Because of the clamp to 3–11, an edge count can stay put: nStar 3 with offset −1
            // gives 3, which is the true count again.
            val offset = if (rng() < 0.5) -1 else +1
            Answer.Value(minOf(11, maxOf(3, nStar + offset)))
        }
    }
}

/**
 * Simulates one Count round against [state]: appends its round and trial records and, for a
 * valid non-practice round, updates the pooled estimate.
 */
@Throws(EnumPlacementError::class)
fun simulateEnumRound(
    state: SimState,
    observer: (Int, Rng) -> Answer<Int>,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    variant: String? = null,
    startedAt: String? = null,
    dropFrames: List<Int> = emptyList(),
): EnumSimRound {
    val mode = EnumMode()
    val device = DeviceInfo.simulated(refreshHz)
    val rng = Rng(rngSeed)
    // The index equals the number of rounds already stored, giving ids e0, e1, … in call order.
    val roundIndex = state.rounds.size
    val roundStartedAt = startedAt ?: simStartedAt(roundIndex)
    val ids = RoundIds("e$roundIndex", "s0", "p0", ModeId.ENUM, practice || variant != null)
    val run =
        startRoundRecord(
            ids,
            seed,
            device,
            roundStartedAt,
            "sim",
            state.rounds,
            mode.burnInRounds(settings),
            variant,
        )

    val controller =
        EnumRoundController(PlanContext(seed, device, state.pooled, practice, variant))
    val trials = mutableListOf<TrialRecord>()

    // The controller may append replacement trials, so the total is re-read on every pass.
    var i = 0
    while (i < controller.totalTrials) {
        val plan = controller.nextTrial(i)
        val enumeration =
            requireNotNull(plan.params.enumeration) { "the Count controller planned ${plan.params.kind} params" }
        val geometry =
            if (enumeration.level != null) Count.geometry(390.0, 8.44, enumeration.level) else enumPhoneGeometry
        val params = Count.materialize(enumeration, geometry).params
        val observed = observer(params.n, rng)
        // Indices in dropFrames also reach appended replacement trials, since i keeps counting
        // past the first plan.
        val faulted = i in dropFrames
        // Onsets are spaced 2600 ms apart, so trial 2 starts at 6200 ms.
        val onset = 1000.0 + i * 2600.0
        val exposure = params.exposureFrames.toDouble()
        val mask = params.maskFrames.toDouble()
        val frameMs = device.frameMs
        // Exposure and mask frames run back to back. With 3 exposure frames, 2 mask frames and 16
        // ms frames, end is onset + 80 ms and the mask starts at onset + 48 ms.
        val end = onset + (mask + exposure) * frameMs
        val timing =
            TimingInfo(
                onset,
                onset,
                end,
                params.exposureFrames + params.maskFrames,
                params.exposureFrames + params.maskFrames,
                faulted,
                responsePerfMs = end + 100.0,
                responseEnabledPerfMs = onset + 900.0,
                maskOnsetPerfMs = onset + exposure * frameMs,
            )
        // A dropped frame takes precedence over a missing answer, so a faulted trial reports
        // dropped-frame even when it was unanswered.
        val reason = if (faulted) "dropped-frame" else if (observed.answered) null else "timeout"
        val trial =
            TrialOutcome(
                params,
                EnumResponse(observed),
                if (observed.answered) 900.0 else null,
                timing,
                valid = reason == null,
                invalidReason = reason,
                inputMethod = InputMethod.TOUCH,
            )
        controller.afterTrial(i, trial)
        // Only reasons in the mode's replaceable set add a trial, and the loop condition picks up
        // the larger totalTrials.
        if (reason != null && reason in mode.replaceableReasons) controller.appendReplacement(i)
        trials += makeTrialRecord(ids, i, trial, "${ids.roundId}-t$i", roundStartedAt)
        i++
    }

    // finalizeRound receives the rounds and trials stored before this round; state is extended
    // only afterwards.
    val finalized =
        finalizeRound(mode, run, trials, state.rounds, state.trials, settings, controller.flags(), null, roundStartedAt)
    state.rounds = state.rounds + finalized.round
    state.trials = state.trials + trials
    if (finalized.round.valid && !finalized.round.isPractice) state.pooled = finalized.pooled
    return EnumSimRound(
        round = SimRound(finalized, trials, controller.flags()),
        controller = controller,
    )
}
