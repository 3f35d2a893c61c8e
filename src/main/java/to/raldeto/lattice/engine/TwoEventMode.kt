/*
 * Turns stored trial records of one two-event kind into stair observations, scores and tallies.
 * twoEventTrials is the shared first step: it keeps the spec's kind and attaches a condition and
 * the reported count. The pooled and scoped estimates feed stair trials to computePosterior, and a
 * weight callback picks which rounds count and how much. validateTwoEvent gates the current round
 * against earlier rounds' history. summarizeTwoEvent and twoRatesByLevel tally a round's or a
 * history's trials.
 */
package to.raldeto.lattice.engine

/** Invalid reasons that mark a prior round's trials as not passed in the gating history. */
val twoEventAcute: Set<String> = setOf("catch:bias", "catch:sensitivity")

/**
 * Trials with no one-two response are still kept, with a null reported value, so later steps must
 * filter on it themselves.
 */
private fun twoEventTrials(spec: TwoEventModeSpec, ts: List<TrialRecord>): List<TwoEventTrial> {
    val out = mutableListOf<TwoEventTrial>()
    for (t in ts) {
        if (t.params.kind != spec.kind) continue
        val condition = spec.conditionOf(t.params) ?: continue
        val r = t.response.oneTwo
        out.add(TwoEventTrial(t, condition, r?.reported))
    }
    return out
}

/**
 * reportedTwo is true for a report of 2, false for any other count such as 1, and null when
 * nothing was reported.
 */
private fun forScore(spec: TwoEventModeSpec, x: TwoEventTrial, roundsAgo: Int, passed: Boolean): TwoEventTrialForScore =
    TwoEventTrialForScore(
        condition = x.condition,
        valueMs = spec.valueOf(x.t.params),
        reportedTwo = x.reported?.let { it == 2 },
        roundsAgo = roundsAgo,
        valid = x.t.valid,
        roundPassedAcuteGate = passed,
    )

private fun twoEventObservations(
    spec: TwoEventModeSpec,
    trials: List<TwoEventTrial>,
    weight: (String) -> Double?,
): List<Observation> {
    val obs = mutableListOf<Observation>()
    for (x in trials) {
        // A null weight drops every trial of that round, so the callback controls both which
        // rounds count and how much each one counts.
        val w = weight(x.t.roundId) ?: continue
        // Only non-practice, valid STAIR trials reach the posterior; the SINGLE and WIDE catch
        // conditions never do.
        if (x.t.isPractice || !x.t.valid || x.condition != TwoEventCondition.STAIR) continue
        val reported = x.reported ?: continue
        val stim = spec.valueOf(x.t.params) ?: continue
        obs.add(Observation(x = stim, yes = reported == 2, weight = w))
    }
    return obs
}

private fun twoEventPooled(
    spec: TwoEventModeSpec,
    cfg: TwoEventConfig,
    obs: List<Observation>,
    rounds: List<RoundRecord>,
    validRounds: Int,
    decay: Double,
    unweighted: Double?,
    now: java.time.Instant,
): PooledEstimate? {
    // With no observations there is no estimate at all, rather than a posterior built from no
    // data.
    if (obs.isEmpty()) return null
    val r = computePosterior(obs, cfg.posterior)
    // The lock is decided from the 80% interval width, so an interval of (40, 60) passes 20.
    return PooledEstimate(
        median = r.median,
        mean = r.mean,
        ci80 = listOf(r.ci80.first, r.ci80.second),
        ci95 = listOf(r.ci95.first, r.ci95.second),
        lock = spec.lock(r.ci80.second - r.ci80.first, rounds),
        validRounds = validRounds,
        effectiveN = r.effectiveN,
        decay = decay,
        unweightedMedian = unweighted,
        extras = mapOf("slopeMAP" to r.slopeMAP, "upperMAP" to r.upperMAP, "nObs" to r.nObs.toDouble()),
        computedAt = isoString(now),
        normsVersion = "0-none",
    )
}

/** The recency-weighted pooled estimate for this two-event mode. */
fun pooledTwoEvent(
    spec: TwoEventModeSpec,
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: java.time.Instant = java.time.Instant.now(),
): PooledEstimate? {
    // Falls back to a 60 Hz frame when the device is unknown
    val frameMs = rounds.firstOrNull()?.device?.frameMs ?: 16.666666666666668
    // The frame length comes from the first round's device only.
    val cfg = spec.config(frameMs)
    val tsTrials = twoEventTrials(spec, trials)
    val weights = roundWeights(rounds, settings.recencyDecay)

    val poolable = poolableRounds(rounds)
    val poolableIds = poolable.map { it.id }.toSet()
    // Each poolable round gets weight 1.0, so this unweighted median can be compared with the
    // decayed one.
    val unweightedObs = twoEventObservations(spec, tsTrials) { id -> if (id in poolableIds) 1.0 else null }
    val unweighted = if (unweightedObs.isEmpty()) null else computePosterior(unweightedObs, cfg.posterior).median

    val decayedObs = twoEventObservations(spec, tsTrials) { id -> weights[id] }
    // The decayed observations take their weights from roundWeights, while lock and validRounds
    // use only the poolable rounds.
    return twoEventPooled(spec, cfg, decayedObs, poolable, poolableIds.size, settings.recencyDecay, unweighted, now)
}

/** Pooled estimate with recency weight 1 plus the posterior threshold marginal. */
fun scopedTwoEvent(
    spec: TwoEventModeSpec,
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    now: java.time.Instant = java.time.Instant.now(),
): ScopedEstimate? {
    val poolableIds = poolableRounds(rounds).map { it.id }.toSet()
    // Falls back to a 60 Hz frame when the device is unknown
    val frameMs = rounds.firstOrNull()?.device?.frameMs ?: 16.666666666666668
    val cfg = spec.config(frameMs)
    val tsTrials = twoEventTrials(spec, trials)
    val obs = twoEventObservations(spec, tsTrials) { id -> if (id in poolableIds) 1.0 else null }

    // Weight 1 and decay 1.0 make the decayed and unweighted views the same, which is why
    // unweightedMedian is set to the median below.
    val base = twoEventPooled(spec, cfg, obs, poolableRounds(rounds), poolableIds.size, 1.0, null, now)
        ?: return null
    // The posterior is recomputed here because PooledEstimate does not carry the threshold grid
    // and marginal.
    val r = computePosterior(obs, cfg.posterior)
    return ScopedEstimate(
        pooled = base.copy(unweightedMedian = base.median),
        marginal = ScopedMarginal(r.thresholdGrid, r.thresholdMarginal, 0.0),
    )
}

private fun twoEventHistory(
    spec: TwoEventModeSpec,
    priorRounds: List<RoundRecord>,
    priorTrials: List<TrialRecord>,
): List<TwoEventTrialForScore> {
    val valid = HashMap<String, RoundRecord>()
    // Practice and aborted prior rounds are left out, and the filter below then drops their
    // trials.
    for (r in priorRounds) if (!r.isPractice && !wasAborted(r)) valid[r.id] = r
    val valTrials = twoEventTrials(spec, priorTrials).filter { valid[it.t.roundId] != null }
    // Trials are ordered by their round's start time, then by trial index within a round; the
    // comparator returns true when a comes first.
    val ordered = stableSorted(valTrials) { a, b ->
        val ra = valid.getValue(a.t.roundId); val rb = valid.getValue(b.t.roundId)
        if (ra.startedAt != rb.startedAt) ra.startedAt < rb.startedAt else a.t.index < b.t.index
    }
    return ordered.map { t ->
        val acute = valid.getValue(t.t.roundId).invalidReasons.any { it in twoEventAcute }
        forScore(spec, t, 0, passed = !acute)
    }
}

/** Round-boundary validity for this two-event mode. */
fun validateTwoEvent(spec: TwoEventModeSpec, input: ValidateInput): Validity {
    // An aborted round returns only its abort reason and skips every other check.
    input.aborted?.let { return Validity(listOf(it)) }
    val reasons = mutableListOf<String>()
    // A null invalid reason is compared as an empty string.
    val timingCount = input.roundTrials.count { !it.valid && (it.invalidReason ?: "") in spec.timingReasons }
    // For example, with maxInvalidTrials 3, four timing-invalid trials add "timing", while three
    // do not.
    if (timingCount > spec.maxInvalidTrials) reasons.add("timing")
    // Practice rounds get only the timing check and are never gated.
    if (input.practice) return Validity(reasons)

    // Gating assumes a 60 Hz frame
    val cfg = spec.config(16.666666666666668)
    // The current round's trials all count as passed, and only the history carries gate failures.
    val ordered = stableSorted(twoEventTrials(spec, input.roundTrials)) { a, b -> a.t.index < b.t.index }
    val gateTrials = ordered.map { forScore(spec, it, 0, passed = true) }
    val history = twoEventHistory(spec, input.priorRounds, input.priorTrials)
    val g = gateTwoEvent(gateTrials, history, cfg)
    reasons.addAll(g.validity.reasons)
    return Validity(reasons)
}

/** Summarize a finished two-event round. */
fun summarizeTwoEvent(spec: TwoEventModeSpec, roundTrials: List<TrialRecord>, frameMs: Double): TwoEventRoundSummary {
    val tsTrials = twoEventTrials(spec, roundTrials)
    // Scored trials are non-practice, valid and answered.
    val scored = tsTrials.filter { !it.t.isPractice && it.t.valid && it.reported != null }
    val cfg = spec.config(frameMs)
    val sd = scored.filter { it.condition == TwoEventCondition.STAIR }
    // A score needs at least one stair trial, but all scored trials, catch trials included, are
    // passed to scoreTwoEvent.
    val score = if (sd.isEmpty()) null else scoreTwoEvent(scored.map { forScore(spec, it, 0, passed = true) }, cfg, 1.0)
    // For the catch tallies, SINGLE counts reports of 1 as hits and WIDE counts reports of 2.
    val single = scored.filter { it.condition == TwoEventCondition.SINGLE }
    val wide = scored.filter { it.condition == TwoEventCondition.WIDE }
    return TwoEventRoundSummary(
        kind = spec.kind,
        roundThetaMedian = score?.thetaMedian,
        roundThetaCi80 = score?.ci80,
        stairTrials = sd.size,
        reportedTwo = sd.count { it.reported == 2 },
        catchSingle = Tally(single.size, single.count { it.reported == 1 }),
        catchWide = Tally(wide.size, wide.count { it.reported == 2 }),
    )
}

/** Per-level second-interval rates for a two-event mode, grouped to 1 decimal. */
fun twoRatesByLevel(
    spec: TwoEventModeSpec,
    trials: List<TrialRecord>,
    validRoundIds: Set<String>,
): List<TwoRatePoint> {
    data class Acc(var k: Int, var n: Int)
    val map = LinkedHashMap<Double, Acc>()
    val ts = twoEventTrials(spec, trials)
    for (x in ts) {
        if (x.t.isPractice || !x.t.valid || x.t.roundId !in validRoundIds) continue
        if (x.condition != TwoEventCondition.STAIR) continue
        val reported = x.reported ?: continue
        /**
         * A missing stimulus value falls into the 0.0 bucket instead of being skipped.
         */
        val stim = spec.valueOf(x.t.params) ?: 0.0
        /**
         * For example, 23.46 becomes 234.6, rounds to 235, and lands in bucket 23.5.
         */
        val key = jsRound(stim * 10) / 10.0
        val acc = map.getOrPut(key) { Acc(0, 0) }
        if (reported == 2) acc.k++
        acc.n++
    }
    // Points are sorted by ascending level, not by the map's first-seen order.
    return stableSorted(map.map { TwoRatePoint(it.key, it.value.k, it.value.n) }) { a, b -> a.x < b.x }
}
