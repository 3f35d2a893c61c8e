package to.raldeto.lattice.engine

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Maximum replacement trials granted per round. */
const val maxReplacements: Int = 2

/** Reasons that invalidate a trial on timing grounds. */
val timingInvalidReasons: Set<String> = setOf("dropped-frame", "audio-not-scheduled", "av-offset")

// --- shared round lifecycle helpers ------------------------------------------

/** Build a trial record from its ids and the outcome reported back. */
fun makeTrialRecord(
    ids: RoundIds, index: Int, o: TrialOutcome, id: String, createdAt: String,
): TrialRecord = TrialRecord(
    id = id, roundId = ids.roundId, sessionId = ids.sessionId,
    profileId = ids.profileId, mode = ids.mode, index = index,
    isPractice = ids.isPractice, createdAt = createdAt,
    params = o.params, response = o.response, rtMs = o.rtMs,
    timing = o.timing, valid = o.valid, invalidReason = o.invalidReason,
    inputMethod = o.inputMethod, earlyPresses = o.earlyPresses,
)

/** Start a round record, marking it burn-in automatically when still inside the
    burn-in window. */
fun startRoundRecord(
    ids: RoundIds, seed: String, device: DeviceInfo, startedAt: String,
    appVersion: String, priorRounds: List<RoundRecord>, burnInRounds: Int,
    variant: String? = null,
): RoundRecord {
    // Practice rounds are never marked burn-in, even when this position falls inside the window.
    val position = burnInPosition(priorRounds, burnInRounds)
    return RoundRecord(
        id = ids.roundId, sessionId = ids.sessionId, profileId = ids.profileId,
        mode = ids.mode, seed = seed, startedAt = startedAt, endedAt = null,
        isPractice = ids.isPractice,
        burnIn = !ids.isPractice && position.isBurnIn,
        device = device, trialIds = emptyList(), summary = null,
        valid = false, invalidReasons = emptyList(),
        appVersion = appVersion, variant = variant,
    )
}

/** Validity → scoring → summary → profile flags. The scoring result is the
    returned `pooled` to carry forward; profile flags are only computed for
    valid, non-practice rounds. */
fun finalizeRound(
    mode: EngineMode,
    round: RoundRecord,
    roundTrials: List<TrialRecord>,
    priorRounds: List<RoundRecord>,
    priorTrials: List<TrialRecord>,
    settings: ProfileSettings,
    flags: Map<String, JSONValue>,
    aborted: String?,
    endedAt: String,
    now: Instant = Instant.now(),
): FinalizedRound {
    // Validity is settled first because scoring and profile flags both read the finished record's
    // valid flag.
    val validity = mode.validate(
        ValidateInput(roundTrials, priorRounds, priorTrials, aborted, round.isPractice))
    var finished = round.copy(
        endedAt = endedAt, trialIds = roundTrials.map { it.id },
        valid = validity.valid, invalidReasons = validity.reasons,
    )
    val input = ScoreInput(finished, roundTrials, priorRounds, priorTrials,
        settings, flags, now)
    val scored = mode.score(input)
    // The summary is attached before profile flags run, so the flags see it through
    // input.copy(round = finished); the original input still holds the record without a summary.
    finished = finished.copy(summary = scored.summary)
    // Practice or invalid rounds, and rounds without a pooled estimate, get null profile flags.
    val profileFlags = if (!finished.isPractice && finished.valid && scored.pooled != null)
        mode.profileFlags(input.copy(round = finished), scored.pooled) else null
    return FinalizedRound(finished, scored.pooled, profileFlags)
}

/** Whether a completed round ended by abort. */
fun wasAborted(r: RoundRecord): Boolean = r.invalidReasons.any { it.startsWith("aborted") }

/**
 * 'Z' is a literal, so the zone must stay UTC. Milliseconds always print, so a whole second
 * renders as ".000Z".
 */
private val isoFormatter: DateTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** ISO-8601 UTC with millisecond precision. Rendered explicitly rather than via
    `Instant.toString`, which drops trailing zero subseconds. */
fun isoString(d: Instant): String = isoFormatter.format(d)

/** Current time as an ISO-8601 UTC string. */
fun isoNow(): String = isoString(Instant.now())

/** A fixed, strictly increasing timestamp for a simulated round number, so
    simulation runs that need ordered rounds replicate exactly. */
fun simStartedAt(roundNo: Int): String =
    isoString(Instant.parse("2026-01-01T09:00:00Z").plusSeconds(roundNo.toLong()))

// --- simulation driver --------------------------------------------------------

/** Run a complete round against a respondent, mirroring the controller loop
    (including replacement of invalid trials when enabled). */
fun simulateRound(
    mode: EngineMode,
    state: SimState,
    opts: SimOptions,
    answer: (TrialPlan, Rng, Int) -> SimAnswer,
): SimRound {
    // The respondent's randomness comes only from rngSeed, so the same options replay the same
    // answers.
    val rng = Rng(opts.rngSeed)
    // The prior round count drives both the default timestamp and the round id suffix. It changes
    // only because state.rounds grows below.
    val n = state.rounds.size
    val startedAt = opts.startedAt ?: simStartedAt(n)
    val ids = RoundIds("${opts.roundIdPrefix ?: mode.id.rawValue}$n",
        opts.sessionId, "p0", mode.id, opts.practice)
    val base = startRoundRecord(ids, opts.seed, opts.device, startedAt, "sim",
        state.rounds, mode.burnInRounds(opts.settings), variant = opts.variant)

    val controller = mode.planRound(PlanContext(opts.seed, opts.device, state.pooled,
        opts.practice, opts.variant, opts.roundIndex))
    val trials = mutableListOf<TrialRecord>()
    var abort: String? = null
    var i = 0
    // totalTrials is re-read on every pass, so a count raised by appendReplacement lengthens the
    // loop.
    while (i < controller.totalTrials) {
        val plan = controller.nextTrial(i)
        val ans = answer(plan, rng, i)
        // An answer may override the planned params; otherwise the plan's params are recorded.
        val outcome = TrialOutcome(ans.params ?: plan.params, ans.response,
            ans.rtMs, ans.timing, ans.valid, ans.invalidReason, ans.inputMethod)
        controller.afterTrial(i, outcome)
        val reason = outcome.invalidReason
        // A trial is replaced only when replacement is enabled, the trial is invalid, and its
        // reason is one the mode lists. An invalid trial with no reason is never replaced.
        if (opts.replaceInvalid && !outcome.valid && reason != null
            && mode.replaceableReasons.contains(reason)) {
            controller.appendReplacement(i)
        }
        // Trial ids follow "<roundId>-t<i>", and createdAt reuses startedAt so reruns produce
        // identical records.
        trials.add(makeTrialRecord(ids, i, outcome, "${ids.roundId}-t$i", startedAt))
        // The stop check runs after the trial is recorded, so the trial that triggered an abort is
        // kept.
        abort = controller.stopReason()
        if (abort != null) break
        i++
    }

    // endedAt equals startedAt, keeping simulated records deterministic.
    val result = finalizeRound(mode, base, trials, state.rounds, state.trials,
        opts.settings, controller.flags(), abort, startedAt)
    state.rounds = state.rounds + result.round
    state.trials = state.trials + trials
    // Rounds and trials are always appended, but pooled state advances only on valid, non-practice
    // rounds.
    if (result.round.valid && !result.round.isPractice) {
        state.pooled = result.pooled
    }
    return SimRound(result, trials, controller.flags())
}

// --- timing helpers -------------------------------------------------------------

/** Build a TimingInfo for a simulated trial, with times offset from t0. */
fun simTiming(
    t0: Double, offsetMs: Double, enableMs: Double, respondMs: Double,
    framesPlanned: Int = 0, framesObserved: Int? = null,
    audio: List<Double> = emptyList(), audioCtx: List<Double> = emptyList(),
    avOffset: Double? = null,
): TimingInfo {
    val stimulusTs = t0 + offsetMs
    return TimingInfo(
        t0, t0,
        stimulusTs,
        framesPlanned = framesPlanned, framesObserved = framesObserved,
        droppedFrame = false, audioScheduledCtxTimes = audioCtx,
        audioScheduledPerfMs = audio, avOffsetEstMs = avOffset,
        responseEnabledPerfMs = t0 + enableMs, responsePerfMs = t0 + respondMs,
    )
}
