package to.raldeto.lattice.engine

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Beat mode — the beat-deviation task. Each trial plays five clicks 500 ms apart (120 bpm); one of
 * the intervals 2–4 is lengthened to 500 · (1 + Δ/100) ms.
 *
 * The staircase, rounds, scoring and fit are the shared threshold primitives driven by a
 * [ThresholdSpec]; this object supplies the specs, the round plan and the click-time geometry.
 */
object Beat {
    val grid: List<Double> = listOf(3.0, 4.0, 5.0, 7.0, 9.0, 12.0, 15.0, 20.0, 25.0, 30.0, 40.0)
    val deviantIntervals: List<Int> = listOf(2, 3, 4)
    const val minLeadMs = 5.0
    const val clicks = 5
    const val ioiMs = 500.0
    const val clickMs = 10.0
    const val foreground = "#ffffff"
    const val background = "#202020"
    const val fixationMs = 500.0
    const val itiMinMs = 300.0
    const val itiMaxMs = 600.0
    const val revealMs = 900.0
    const val responseAfterLastClickMs = 250.0
    const val responseTimeoutMs = 2500.0
    const val checkPct = 40.0
    const val startPct = 15.0
    val practicePct: List<Double> = listOf(40.0, 40.0, 40.0)
    const val targetRounds = 6
    const val burnInRounds = 2
    const val maxInvalidTrials = 2
    const val downRule = 3
    const val reportAt = 0.75

    data class Counts(val stair: Int, val check: Int)

    /**
     * The check count reuses burnInRounds (2), so a round holds 6 + 2 = 8 trials.
     */
    val counts: Counts = Counts(stair = targetRounds, check = burnInRounds)

    /**
     * lower (the guess rate) is 1/3 because the listener picks one of three intervals, which matches the observer's
     * chance level.
     */
    val posterior: PsychometricConfig = PsychometricConfig(
        thresholdGrid = gridRange(0.5, 60.0, 0.25), slopeGrid = listOf(1.0, 2.0, 4.0, 7.0, 12.0),
        upperGrid = listOf(0.9, 0.95, 0.99), lower = 1.0 / 3.0, direction = Direction.INCREASING,
    )

    /** The mode's threshold family — the shared threshold primitives driven by [thresholdSpec]. */
    val family: ThresholdFamilyConfig =
        ThresholdFamilyConfig(posterior, reportAt, 6, minCheckAccuracy = 0.6)
    val timingReasons: List<String> = listOf("audio-not-scheduled", "timeout")
    /**
     * Pad values must parse as integers matching deviantIntervals, or correct() yields null.
     */
    val padValues: List<String> = listOf("2", "3", "4")

    // ── round spec for the generic threshold engine ──
    // The plan draws from `<seed>:plan` (check slots, then the shuffled deviants); each slot's seed is `<seed>:<index>`.
    val roundSpec: AfcRoundSpec = AfcRoundSpec(
        grid = { _ -> grid },
        startLevel = startPct,
        harderIsUp = false,
        downRule = downRule,
        counts = AfcCounts(stair = counts.stair, checks = counts.check),
        checkLevel = checkPct,
        practiceLevels = practicePct,
        itiMs = ItiRange(itiMinMs, itiMaxMs),
        // Plan: each slot carries its kind and its deviant interval.
        plan = { seed ->
            planRound(seed).map { s ->
                AfcPlanSlot(
                    kind = if (s.isCheck) AfcSlotKind.CHECK else AfcSlotKind.STAIRCASE,
                    attrs = mapOf("deviant" to (JSONValue.Num(s.deviant.toDouble()) as JSONValue)),
                )
            }
        },
        params = { d, kind, clockSeed, catchOf, _, planFields ->
            // A valid planned deviant is used as is; otherwise it is drawn from the clock seed.
            val dv = planFields?.get("deviant")?.number
            val deviant = if (dv != null && dv in listOf(2.0, 3.0, 4.0)) dv.toInt() else {
                // The fallback draws from the clock seed under a fixed label, so a retried trial
                // gets the same deviant.
                randInt(rngFromSeed(clockSeed, "deviant"), 2, 4)
            }
            BeatParams(deltaPct = d, deviant = deviant, isCheck = kind == AfcSlotKind.CHECK, isStaircase = kind == AfcSlotKind.STAIRCASE, staircaseIndex = catchOf, seed = clockSeed)
        },
        correct = { params, response ->
            val p = params.beat
            val r = response.beat
            if (p != null && r != null) correct(p, r) else null
        },
    )

    /**
     * msEquivalent converts the median Weber fraction to a lengthening of one IOI; for example,
     * 10% gives 50 ms.
     */
    val thresholdSpec: ThresholdSpec = ThresholdSpec(
        mode = ModeId.BEAT, cfg = posterior, level = logisticLevel(family),
        hist = HistSpec(0.0, 100.0, 0.25),  // Weber fraction: continuous, 0.25% bins
        point = { t ->
            val p = t.params.beat; val r = t.response.beat
            if (p != null && t.valid && r != null) correct(p, r)?.let { ThresholdPoint(p.deltaPct, it, p.isCheck) } else null
        },
        extras = { f, _ -> linkedMapOf("msEquivalent" to f.derived?.let { it.median * ioiMs / 100.0 }) },
    )

    /** One planned trial of a round. */
    @Serializable
    data class TrialSlot(val index: Int, val isCheck: Boolean, @EncodeDefault val deltaPct: Double? = null, val deviant: Int, val seed: String)

    /** The next round's slots — one per staircase and check trial of [counts]. Check slots are picked from
     *  the plan stream and fixed at [checkPct]; the deviant intervals are shuffled; each slot gets
     *  `roundSeed:i`. Pure function of the seed. */
    fun planRound(roundSeed: String): List<TrialSlot> {
        // The plan depends only on the round seed, so the same seed always replays the same check
        // positions and deviants.
        val stream = rngFromSeed("$roundSeed:plan")
        val perRound = counts.stair + counts.check
        val checkSlots = audioPickSlots(stream, perRound, counts.check)
        // Eight slots cycle through 2,3,4,2,3,4,2,3 before shuffling, so each interval appears two
        // or three times per round. This shuffle must follow the check-slot pick on the same
        // stream; swapping them changes every plan for a given seed.
        val deviants = shuffled(stream, (0 until perRound).map { deviantIntervals[it % deviantIntervals.size] })
        return (0 until perRound).map { i -> TrialSlot(index = i, isCheck = i in checkSlots, deltaPct = if (i in checkSlots) checkPct else null, deviant = deviants[i], seed = "$roundSeed:$i") }
    }

    /** The five click times in ms from the first click: every IOI is 500 except the deviant one,
     *  which grows to 500·(1+Δ/100). */
    fun clickTimes(deltaPct: Double, deviant: Int): List<Double> {
        val times = arrayListOf(0.0)
        for (i in 1 until clicks) {
            // i numbers the interval ending at click i+1. With Δ = 15 and deviant 3 the times are
            // 0, 500, 1000, 1575, 2075.
            val ioi = if (i == deviant) ioiMs * (1 + deltaPct / 100) else ioiMs
            times.add(times[i - 1] + ioi)
        }
        return times
    }

    /**
     * Null when no interval was parsed; the spec's correct and point then drop the trial instead of
     * scoring it wrong.
     */
    fun correct(p: BeatParams, r: BeatResponse): Boolean? = r.reportedInterval?.let { it == p.deviant }

    fun pooled(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant = Instant.now()): PooledEstimate? =
        pooledThreshold(thresholdSpec, rounds, trials, settings, now)

    fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now()): ScopedEstimate? =
        scopedThreshold(thresholdSpec, rounds, trials, now)

    /** Per-round report summary — a thin wrapper over the generic threshold engine ([thresholdSpec]). */
    fun summarize(roundTrials: List<TrialRecord>): ThresholdRoundSummary = summarizeThresholdRound(thresholdSpec, roundTrials)

    /** Per-trial validity — the generic threshold gate ([thresholdSpec]). */
    fun validate(input: ValidateInput): Validity = validateThreshold(thresholdSpec, input, timingReasons, maxInvalidTrials, ThresholdGateKind.CHECKS)

    // ── context-free geometry + response + trial recording ──

    /** Audio t0 for a Beat trial: a 500 ms lead rounded to a whole number of frames. Deterministic,
     *  pure function of the observed display cadence. */
    fun t0(syncMs: Double, frameMs: Double): Double = syncMs + jsRound(500.0 / frameMs) * frameMs
    /** The five click times (ms from t0) for this trial. */
    fun clickSchedule(p: BeatParams): List<Double> = clickTimes(p.deltaPct, p.deviant)
    /** The response window: opens 250 ms after the last click, deadline 2,500 ms later. */
    fun responseWindow(p: BeatParams, t0: Double): ResponseWindow {
        // With the example above, the window opens at t0 + 2325 and closes at t0 + 4825.
        val opensMs = t0 + clickSchedule(p).last() + responseAfterLastClickMs
        return ResponseWindow(opensMs, opensMs + responseTimeoutMs)
    }
    /** The pad response (null = no answer). */
    fun response(padValue: String?): BeatResponse = BeatResponse(padValue?.toIntOrNull())
    fun outcome(plan: TrialPlan, t0: Double, scheduled: AudioScheduled?, answer: PadAnswer?, enabledAtMs: Double?, earlyPresses: Int, note: String?): TrialOutcome {
        val first = scheduled?.perfMs?.get(0)
        val last = scheduled?.perfMs?.last()
        // The last click's onset plus clickMs marks the end of the final click's sound.
        val timing = TimingInfo(t0, first, last?.plus(clickMs), 0, null, false,
            scheduled?.ctxTimes ?: emptyList(), scheduled?.perfMs ?: emptyList(),
            null, enabledAtMs, answer?.perfMs)
        // A failed audio schedule takes precedence over a missing answer. Both reasons are in
        // timingReasons, so both count toward maxInvalidTrials.
        val reason = when { scheduled == null -> "audio-not-scheduled"; answer == null -> "timeout"; else -> null }
        // RT runs from the last click's onset, not from the window opening. Presses inside the 250
        // ms gap therefore never appear here.
        val rt = if (scheduled != null && answer != null) answer.perfMs - scheduled.perfMs.last() else null
        return TrialOutcome(params = plan.params, response = response(answer?.value), rtMs = rt, timing = timing,
            valid = reason == null, invalidReason = reason, inputMethod = answer?.inputMethod,
            earlyPresses = earlyPresses, note = if (plan.isPractice) note else null, noteMs = revealMs)
    }

    /** The simulated observer — a logistic psychometric in Weber fraction with accuracy asymptoting at
     *  [upper]; a miss reports one of the other intervals at random. */
    fun observer(theta: Double = 9.0, slope: Double = 2.5, upper: Double = 0.97): (TrialParams, Rng) -> TrialResponse = { tp, rng ->
        val c = tp.beat ?: throw IllegalArgumentException("the Beat observer was given ${tp.kind} params")
        if (rng() < pYes(c.deltaPct, theta, slope, lower = 1.0 / 3.0, upper = upper, direction = Direction.INCREASING))
            BeatResponse(c.deviant)
        else {
            val others = deviantIntervals.filter { it != c.deviant }
            // The deviant is one of 2–4, so two intervals remain and floor(rng·2) picks index 0 or
            // 1 with equal chance, given rng() below 1.
            BeatResponse(others[kotlin.math.floor(rng() * 2).toInt()])
        }
    }
}

/** The Beat engine-mode instance. */
val beatMode: EngineMode = BeatEngineMode()
