package to.raldeto.lattice.engine

import java.time.Instant

/** Invalid reasons whose prior rounds are excluded from the [catchGate] history. */
val catchReasons = setOf("catch-acute", "catch")

/** The same exclusions, but for the [checksGate] history. */
private val checkReasons = setOf("check-acute", "check")

/** Fits the observations with [spec]'s config and level. */
fun fitThreshold(spec: ThresholdSpec, obs: List<Observation>): DerivedFit? =
    fitDerived(obs, spec.cfg, spec.level)

/**
 * Weighted observations from [trials]: practice rows, rows whose round has no weight and rows
 * without a threshold point are skipped.
 */
private fun thresholdObservations(
    spec: ThresholdSpec,
    trials: List<TrialRecord>,
    weight: (String) -> Double?,
): List<Observation> =
    trials.mapNotNull { t ->
        if (t.isPractice) return@mapNotNull null
        val w = weight(t.roundId) ?: return@mapNotNull null
        val pt = spec.point(t) ?: return@mapNotNull null
        Observation(x = pt.x, yes = pt.correct, weight = w)
    }

private fun thresholdPooled(
    spec: ThresholdSpec,
    fit: DerivedFit?,
    trials: List<TrialRecord>,
    validRounds: Int,
    decay: Double,
    unweighted: Double?,
    now: Instant,
): PooledEstimate? {
    val d = fit?.derived ?: return null
    // fit is non-null here because derived was read from it.
    val post = fit!!.posterior
    val pri = mapOf(
        "thetaMedian" to post.median,
        "slopeMAP" to post.slopeMAP,
        "upperMAP" to post.upperMAP,
        "nObs" to post.nObs.toDouble(),
        "droppedMass" to d.droppedMass,
    ) + (spec.extras?.invoke(fit, trials) ?: emptyMap())
    return PooledEstimate(
        median = d.median,
        mean = d.mean,
        ci80 = d.ci80,
        ci95 = d.ci95,
        lock = lockFor(spec.mode, d.ci80[1] - d.ci80[0]),
        validRounds = validRounds,
        effectiveN = post.effectiveN,
        decay = decay,
        unweightedMedian = unweighted,
        extras = pri,
        computedAt = isoString(now),
        normsVersion = "0-none",
    )
}

/** Profile pooling: recency-weighted fit plus an unweighted median over the poolable rounds. */
fun pooledThreshold(
    spec: ThresholdSpec,
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? {
    // Rounds missing from this weight map get no weight, so their trials are skipped.
    val w = roundWeights(rounds, settings.recencyDecay)
    val fit = fitThreshold(spec, thresholdObservations(spec, trials) { w[it] })
    // Unweighted counterfactual over the poolable rounds' trials, all weights 1.
    val poolable = poolableRounds(rounds).map { it.id }.toSet()
    val pooledTrials = trials.filter { it.roundId in poolable }
    val fit1 =
        fitThreshold(spec, thresholdObservations(spec, pooledTrials) { 1.0 })
    return thresholdPooled(spec, fit, pooledTrials, poolable.size, settings.recencyDecay, fit1?.derived?.median, now)
}

/** Scoped pooling with unit weights, together with the derived histogram. */
fun scopedThreshold(
    spec: ThresholdSpec,
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    now: Instant = Instant.now(),
): ScopedEstimate? {
    val poolable = poolableRounds(rounds).map { it.id }.toSet()
    val pooledTrials = trials.filter { it.roundId in poolable }
    val fit = fitThreshold(spec, thresholdObservations(spec, pooledTrials) { 1.0 })
    // With unit weights the unweighted median is the fit's own median, and decay is reported as
    // 1.0.
    val estimate = thresholdPooled(spec, fit, pooledTrials, poolable.size, 1.0, fit?.derived?.median, now) ?: return null
    // fit is non-null here, since a non-null estimate needs fit.derived.
    val marginal = derivedHistogram(
        joint = fit!!.joint,
        cfg = spec.cfg,
        fn = spec.level,
        min = spec.hist.min,
        max = spec.hist.max,
        step = spec.hist.step,
    ) ?: return null
    return ScopedEstimate(estimate, marginal)
}

/** Per-round summary over the non-practice trial rows. */
fun summarizeThresholdRound(spec: ThresholdSpec, roundTrials: List<TrialRecord>): ThresholdRoundSummary {
    val nonPractice = roundTrials.filter { !it.isPractice }
    val points = nonPractice.mapNotNull { spec.point(it) }
    val fit = fitThreshold(spec, points.map { Observation(it.x, it.correct) })
    val catches = points.filter { it.catchTrial }
    return ThresholdRoundSummary(
        kind = spec.mode.rawValue,
        roundMedian = fit?.derived?.median,
        roundCi80 = fit?.derived?.ci80,
        trials = points.size,
        correct = points.count { it.correct },
        catchTrials = Tally(catches.size, catches.count { it.correct }),
    )
}

/** Catch-trial correctness for a round, in trial-index order. */
fun catchResults(spec: ThresholdSpec, roundTrials: List<TrialRecord>): List<Boolean> =
    stableSorted(roundTrials) { a, b -> a.index < b.index }
        .mapNotNull { spec.point(it) }
        .filter { it.catchTrial }
        .map { it.correct }

private fun byRoundId(trials: List<TrialRecord>): Map<String, List<TrialRecord>> =
    trials.groupBy { it.roundId }

/**
 * Per-prior-round catch aggregates in start order: true = every catch passed. Practice, aborted
 * and catch-failed rounds are excluded; rounds without catch trials are skipped.
 */
fun thresholdCatchHistory(
    spec: ThresholdSpec,
    priorRounds: List<RoundRecord>,
    priorTrials: List<TrialRecord>,
): List<Boolean> {
    val counting =
        priorRounds.filter {
            // Rounds already invalidated by a catch reason stay out of the history, so one failure
            // is not counted again in later rounds.
            !it.isPractice && !wasAborted(it) && it.invalidReasons.none { r -> r in catchReasons }
        }
    // Rounds with equal start times keep their input order.
    val ordered = stableSorted(counting) { a, b -> a.startedAt < b.startedAt }
    val byRound = byRoundId(priorTrials)
    return ordered.mapNotNull { round ->
        val results = catchResults(spec, byRound[round.id].orEmpty())
        // Rounds without catches yield null and are dropped, so they count neither as a pass nor
        // as a failure.
        if (results.isEmpty()) null else results.all { it }
    }
}

/**
 * "catch-acute" when a round with two or more catches passes none of them; "catch" when this
 * round failed a catch and, with at least two prior rounds, one of the last two also failed.
 */
fun catchGate(thisRound: List<Boolean>, history: List<Boolean>): List<String> {
    // A round with no catch trials never trips the gate.
    if (thisRound.isEmpty()) return emptyList()
    // Two or more catches, all failed, give the acute reason without history; a single failed
    // catch falls through to the history rule.
    if (thisRound.size >= 2 && thisRound.none { it }) return listOf("catch-acute")
    // Every catch passed, so history is not consulted.
    if (false !in thisRound) return emptyList()
    val recent = history.takeLast(2)
    val failures = recent.count { !it } + 1
    // This round's failure counts as one, so "catch" needs at least two prior rounds and one
    // failure among the last two. Example: history [true, false] and a failed catch now give three
    // rounds and two failures.
    return if (recent.size + 1 >= 3 && failures >= 2) listOf("catch") else emptyList()
}

/** Check results from prior rounds, flattened in round start and trial-index order. */
fun checkHistory(
    spec: ThresholdSpec,
    priorRounds: List<RoundRecord>,
    priorTrials: List<TrialRecord>,
): List<Boolean> {
    val counting =
        priorRounds.filter {
            !it.isPractice && !wasAborted(it) && it.invalidReasons.none { r -> r in checkReasons }
        }
    val ordered = stableSorted(counting) { a, b -> a.startedAt < b.startedAt }
    val byRound = byRoundId(priorTrials)
    // Check results are flattened one per trial, unlike the catch history's one entry per round.
    return ordered.flatMap { catchResults(spec, byRound[it.id].orEmpty()) }
}

/** Check-accuracy gate over the recent results; history comes from [checkHistory]. */
fun checksGate(
    thisRound: List<Boolean>,
    history: List<Boolean>,
    window: Int = 6,
    minAccuracy: Double = 0.6,
): List<String> =
    thresholdGate(thisRound, history, window, minAccuracy).reasons

/** Validity reasons for a round: abort, invalid trials, then the catch or check gate unless practice. */
fun validateThreshold(
    spec: ThresholdSpec,
    input: ValidateInput,
    timingReasons: List<String>,
    maxInvalid: Int,
    gate: ThresholdGateKind = ThresholdGateKind.ROUNDS,
): Validity {
    // An abort reason replaces every other check.
    input.aborted?.let { return Validity(reasons = listOf(it)) }

    var reasons =
        invalidTrialGate(
            roundTrials = input.roundTrials,
            counts = countsReasons(timingReasons),
            maxInvalid = maxInvalid,
            practice = input.practice,
        )
    // Practice rounds get only the invalid-trial reasons and skip the catch and check gates.
    if (input.practice) return Validity(reasons)

    val observed = catchResults(spec, input.roundTrials)
    reasons =
        reasons +
        when (gate) {
            ThresholdGateKind.ROUNDS ->
                catchGate(observed, thresholdCatchHistory(spec, input.priorRounds, input.priorTrials))
            ThresholdGateKind.CHECKS ->
                checksGate(observed, checkHistory(spec, input.priorRounds, input.priorTrials))
        }
    return Validity(reasons)
}
