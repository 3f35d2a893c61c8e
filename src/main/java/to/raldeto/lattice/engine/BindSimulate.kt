package to.raldeto.lattice.engine

/**
 * Built once and shared by every simulated Bind trial through simPhone.
 */
private val bindSimPhone = Bind.geometry(390.0, 8.44)

/**
 * Builds a Bind observer that says "changed" with a fixed probability per
 * trial kind: [hitFeature] on feature trials, [hitSwap] on swap trials,
 * [falseAlarm] on same trials and [check] on check-change trials. Any other
 * kind uses `1 - check`.
 */
fun Bind.observer(
    hitFeature: Double = 0.9,
    hitSwap: Double = 0.65,
    falseAlarm: Double = 0.15,
    check: Double = 0.97,
): (BindParams, Rng) -> Boolean = { p, rng ->
    val pDrop = when (p.bindKind) {
        "feature"       -> hitFeature
        "swap"          -> hitSwap
        "same"          -> falseAlarm
        "check-change"  -> check
        else            -> 1.0 - check
    }
    rng() < pDrop
}

/** The screen geometry that simulated Bind trials are placed on. */
val Bind.simPhone: Bind.Geometry
    get() = bindSimPhone

/**
 * Plays and scores one complete Bind round, with each trial's action chosen by
 * [act]. Trials are planned by the Bind mode's controller and placed with
 * [materialize] on [simPhone]; invalid trials whose reason the mode marks as
 * replaceable get a replacement trial.
 */
fun simulateBindRound(
    state: SimState,
    act: (BindParams, Rng, Int) -> Bind.SimAct,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    practice: Boolean = false,
    startedAt: String? = null,
    sessionId: String = "s0",
): SimRound {
    val mode = bindMode
    val dev = DeviceInfo.simulated(60.0)
    val rng = Rng(rngSeed)
    val startedAt0 = startedAt ?: simStartedAt(state.rounds.size)
    // Round ids count the rounds already in the state, so with two prior rounds this is "bd2" and
    // its trials are "bd2-t0", "bd2-t1" and so on.
    val ids = RoundIds(
        "bd${state.rounds.size}",
        sessionId,
        "p0",
        ModeId.BIND,
        practice,
    )
    val initialRound = startRoundRecord(
        ids, seed, dev, startedAt0, "sim", state.rounds, mode.burnInRounds(settings),
    )

    val trials = mutableListOf<TrialRecord>()
    // Only non-practice rounds count toward the round number, so practice rounds leave it
    // unchanged.
    val controller = mode.planRound(state.rounds.count { !it.isPractice }.let { r ->
        PlanContext(
            seed,
            dev,
            state.pooled,
            practice,
            roundIndex = r,
        )
    })
    var index = 0
    // totalTrials is read again on every pass, so trials added by appendReplacement below are also
    // played.
    while (index < controller.totalTrials) {
        val planned = controller.nextTrial(index)
        val bp = planned.params.bind
            ?: throw IllegalArgumentException("the Bind controller planned another mode's trial")
        val params = Bind.materialize(bp, Bind.simPhone)
            ?: throw IllegalArgumentException("could not place the items of ${bp.seed}")

        val action = act(params, rng, index)
        val timeout = action == Bind.SimAct.Timeout
        val dropped = action == Bind.SimAct.Dropped
        // A timeout records no answer at all, while a dropped trial records "not changed".
        val response = BindResponse(
            if (action is Bind.SimAct.Answer) action.saidChanged else if (timeout) null else false,
        )
        // Fixed simulated timeline: prompt at 1050 ms, answer 650 ms later.
        val timing = TimingInfo(
            0.0, 0.0, 150.0, 63, if (dropped) 64 else 63, dropped,
            testOnsetPerfMs = 1050.0,
            responsePerfMs = if (timeout) null else 1700.0,
            responseEnabledPerfMs = 1050.0,
        )
        // The trial is valid only when it neither timed out nor dropped a frame. Timeout takes
        // precedence as the reason.
        val outcome = TrialOutcome(
            params,
            response,
            if (timeout) null else 650.0,
            timing,
            !timeout && !dropped,
            if (timeout) "timeout" else if (dropped) "dropped-frame" else null,
            if (timeout) null else InputMethod.TOUCH,
        )
        // The controller sees the outcome before any replacement is requested for this index.
        controller.afterTrial(index, outcome)
        val reason = outcome.invalidReason
        // Only invalid trials whose reason is in the mode's replaceable set get a replacement.
        // Other invalid trials are kept as they are.
        if (!outcome.valid && reason != null && reason in mode.replaceableReasons) {
            controller.appendReplacement(index)
        }
        trials.add(
            makeTrialRecord(
                ids,
                index,
                outcome,
                "${ids.roundId}-t$index",
                startedAt0,
            ),
        )
        index += 1
    }

    val record = finalizeRound(
        mode,
        initialRound,
        trials,
        state.rounds,
        state.trials,
        settings,
        controller.flags(),
        null,
        startedAt0,
    )
    // Rounds and trials are always appended, practice ones included. The pooled estimate advances
    // only for valid non-practice rounds.
    state.rounds += record.round
    state.trials += trials
    if (record.round.valid && !record.round.isPractice) state.pooled = record.pooled
    return SimRound(record, trials, controller.flags())
}

/** Plays one Bind round with an observer that answers every trial. */
fun simulateBindRound(
    state: SimState,
    observer: (BindParams, Rng) -> Boolean,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    practice: Boolean = false,
    startedAt: String? = null,
    sessionId: String = "s0",
): SimRound = simulateBindRound(
    state, { p: BindParams, rng: Rng, _: Int -> Bind.SimAct.Answer(observer(p, rng)) },
    seed, rngSeed, settings, practice, startedAt, sessionId,
)
