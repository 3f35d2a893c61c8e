/*
 * Turns recorded SIFI trials into illusion observations, catch-trial indices, round validity
 * verdicts, round summaries and posterior estimates. Nearly every function starts from sifiTrials
 * and then filters by condition, practice flag and whether the trial was answered. validateSifi
 * combines a within-round acute check with a rolling check. That rolling check runs over a history
 * that catchHistory builds from accepted prior rounds followed by the current round. pooledSifi
 * and scopedSifi pass 1-flash/2-beep observations to computePosterior, and detectWeakIllusion
 * looks for low fusion in the first three rounds that poolableRounds returns.
 */
package to.raldeto.lattice.engine

import java.time.Instant

// ── SIFI receiver-scoped adapters ───────────────────────────────────
//
// Catch trials: answering "two" on one-flash/one-beep is a false alarm (bias);
// answering "two" on two-flash/two-beep is a hit (sensitivity). Practice,
// aborted and acute-gate-failed rounds never feed the rolling catch indices.

val acuteCatchReasonSet: Set<String> = setOf("catch-sensitivity", "catch-bias")

/**
 * Trials missing either SIFI params or a SIFI response are dropped, so non-SIFI trials in the list
 * are ignored by every caller.
 */
private fun sifiTrials(ts: List<TrialRecord>): List<SifiTrial> = ts.mapNotNull { t ->
    val p = t.params.sifi ?: return@mapNotNull null
    val r = t.response.sifi ?: return@mapNotNull null
    SifiTrial(t, p, r)
}

/**
 * An invalid trial never counts as answered, even when it carries a report.
 */
private fun answered(s: SifiTrial): Boolean = s.t.valid && s.r.reported != null

/** Illusion observations from the 1-flash/2-beep condition only. */
fun illusionObservations(ts: List<TrialRecord>, weight: Double = 1.0): List<Observation> =
    sifiTrials(ts)
        .filter {
            // Each kept trial becomes an Observation at its deltaMs that succeeds when the answer
            // was two, carrying the caller's weight; catch conditions never enter the estimate.
            it.p.condition == SifiCondition.ONE_FLASH_TWO_BEEPS &&
                !it.t.isPractice && answered(it)
        }
        .map { Observation(it.p.deltaMs, it.r.reported == 2, weight) }

/**
 * The list must be in chronological order, because idx keeps only the last ten trials of each
 * condition.
 */
fun catchIndices(chronological: List<TrialRecord>): CatchIndices {
    val s = sifiTrials(chronological).filter { !it.t.isPractice && answered(it) }

    // Share of "two" answers over the last ten trials of a condition.
    fun idx(items: List<SifiTrial>): CatchIndex? {
        // For example, 14 answered trials reduce to the last 10, and 4 twos among them give an
        // index of 0.4; an empty list gives null rather than zero.
        val recent = items.takeLast(10)
        if (recent.isEmpty()) return null
        val twos = recent.count { it.r.reported == 2 }
        return CatchIndex(recent.size, twos, twos.toDouble() / recent.size)
    }

    val oneOne = s.filter { it.p.condition == SifiCondition.ONE_FLASH_ONE_BEEP }
    val twoTwo = s.filter { it.p.condition == SifiCondition.TWO_FLASH_TWO_BEEPS }
    // The total counts every answered catch trial, but sensitivity uses only two-flash trials at
    // 66.5 ms or more, so a 50 ms two-flash trial raises the total without entering that index.
    return CatchIndices(
        oneOne.size + twoTwo.size,
        idx(oneOne),
        idx(twoTwo.filter { it.p.deltaMs >= 66.5 }),
    )
}

/**
 * The strings matched here are the ones acuteCatchReasons emits, so a round flagged by that check
 * is excluded from later rolling histories.
 */
private fun failedAcuteGate(r: RoundRecord): Boolean =
    r.invalidReasons.any { it in acuteCatchReasonSet }

fun catchHistory(
    priorRounds: List<RoundRecord>,
    priorTrials: List<TrialRecord>,
    roundTrials: List<TrialRecord>,
): List<TrialRecord> {
    // Trials of excluded rounds drop out below, because order has no start time for their roundId.
    val prior = priorRounds.filter { !it.isPractice && !wasAborted(it) && !failedAcuteGate(it) }
    val order = prior.associate { it.id to it.startedAt }
    val priorSorted = stableSorted(priorTrials
        .filter { order[it.roundId] != null }) { a, b ->
            val oa = order.getValue(a.roundId); val ob = order.getValue(b.roundId)
            // Prior trials are ordered by their round's start time, then by trial index within the
            // round.
            if (oa != ob) oa < ob else a.index < b.index
        }
    // Current-round trials always follow every prior trial, so they are the most recent entries in
    // the ten-trial windows.
    return priorSorted + stableSorted(roundTrials) { a, b -> a.index < b.index }
}

/** Within-round acute catch reasons. */
fun acuteCatchReasons(roundTrials: List<TrialRecord>): List<String> {
    val s = sifiTrials(roundTrials).filter { !it.t.isPractice && answered(it) }
    val twoTwo = s.filter { it.p.condition == SifiCondition.TWO_FLASH_TWO_BEEPS }
    val oneOne = s.filter { it.p.condition == SifiCondition.ONE_FLASH_ONE_BEEP }
    val reasons = mutableListOf<String>()
    // One miss is tolerated; two or more two-flash trials answered "one" flag the round.
    if (twoTwo.count { it.r.reported == 1 } > 1) reasons += "catch-sensitivity"
    // A single one-flash trial never flags bias; at least two are needed, and all of them must be
    // answered "two".
    if (oneOne.size >= 2 && oneOne.all { it.r.reported == 2 }) reasons += "catch-bias"
    return reasons
}

fun validateSifi(
    roundTrials: List<TrialRecord>,
    priorRounds: List<RoundRecord>,
    priorTrials: List<TrialRecord>,
    aborted: String?,
    practice: Boolean,
): Validity {
    // An abort reason replaces every other check.
    if (aborted != null) return Validity(listOf(aborted))

    val reasons = mutableListOf<String>()
    // SIFI runs its own catch policy (acute + rolling below).
    reasons += invalidTrialGate(roundTrials, { true }, 2, practice)

    // Practice rounds skip both the acute and the rolling catch checks.
    if (!practice) {
        reasons += acuteCatchReasons(roundTrials)
        val idx = catchIndices(catchHistory(priorRounds, priorTrials, roundTrials))
        // The rolling check needs at least six answered catch trials. A missing index defaults to
        // a passing value, and, for example, bias 4/10 = 0.4 > 0.35 flags while sensitivity 6/10 =
        // 0.6 passes.
        if (idx.totalCatch >= 6) {
            if ((idx.bias?.index ?: 0.0) > 0.35) {
                reasons += "catch:bias"
            }
            if ((idx.sensitivity?.index ?: 1.0) < 0.6) {
                reasons += "catch:sensitivity"
            }
        }
    }
    return Validity(reasons)
}

fun summarizeSifiRound(roundTrials: List<TrialRecord>, edge: SifiEdge?): SifiRoundSummary {
    // These counts include practice trials, while illusionObservations excludes them, so
    // illusionTrials can exceed the number of observations behind the posterior.
    val answered = sifiTrials(roundTrials).filter { answered(it) }
    val illusion = answered.filter { it.p.condition == SifiCondition.ONE_FLASH_TWO_BEEPS }
    val oneOne = answered.filter { it.p.condition == SifiCondition.ONE_FLASH_ONE_BEEP }
    val twoTwo = answered.filter { it.p.condition == SifiCondition.TWO_FLASH_TWO_BEEPS }
    val obs = illusionObservations(roundTrials)
    val post = if (obs.isEmpty()) null else computePosterior(obs, Sifi.posterior)
    // Each catch tally counts correct answers: "one" for one-flash/one-beep and "two" for
    // two-flash/two-beep.
    return SifiRoundSummary(
        roundThetaMedian = post?.median,
        roundThetaCi80 = post?.let { listOf(it.ci80.first, it.ci80.second) },
        illusionTrials = illusion.size,
        illusionReported = illusion.count { it.r.reported == 2 },
        catch1F1B = Tally(oneOne.size, oneOne.count { it.r.reported == 1 }),
        catch2F2B = Tally(twoTwo.size, twoTwo.count { it.r.reported == 2 }),
        staircaseEdge = edge?.rawValue,
    )
}

// ── SIFI-only pooling & weak-illusion detection ─────────────────────

fun pooledSifi(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? {
    // Only trials whose round has a weight are kept, and each observation takes its round's
    // weight.
    val weights = roundWeights(rounds, settings.recencyDecay)
    val byRound = trials.filter { it.roundId in weights }.groupBy { it.roundId }
    val obs = byRound.flatMap { (id, ts) -> illusionObservations(ts, weights.getValue(id)) }

    // Unweighted observations from the poolable rounds.
    val reliableIds = poolableRounds(rounds).map { it.id }.toSet()
    // This posterior uses the poolableRounds set with weight 1, which need not match the weighted
    // set.
    val unweightedObs = illusionObservations(trials.filter { it.roundId in reliableIds }, 1.0)

    // Only the weighted list is checked for emptiness.
    if (obs.isEmpty()) return null // weak/no estimate — never fabricate
    val post = computePosterior(obs, Sifi.posterior)
    val unweightedPost = computePosterior(unweightedObs, Sifi.posterior)
    // The lock depends on the width of the 80% interval, and validRounds counts poolable rounds
    // rather than weighted ones.
    return PooledEstimate(
        median = post.median,
        mean = post.mean,
        ci80 = listOf(post.ci80.first, post.ci80.second),
        ci95 = listOf(post.ci95.first, post.ci95.second),
        lock = lockFor(ModeId.SIFI, post.ci80.second - post.ci80.first),
        validRounds = reliableIds.size,
        effectiveN = post.effectiveN,
        decay = settings.recencyDecay,
        unweightedMedian = unweightedPost.median,
        extras = mapOf(
            "slopeMAP" to post.slopeMAP,
            "upperMAP" to post.upperMAP,
            "nObs" to post.nObs.toDouble(),
        ),
        computedAt = isoString(now),
        normsVersion = "0-none",
    )
}

fun scopedSifi(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    now: Instant = Instant.now(),
): ScopedEstimate? {
    // Every observation has equal weight, which is why decay is 1.0 and unweightedMedian equals
    // median.
    val ids = poolableRounds(rounds).map { it.id }.toSet()
    val obs = illusionObservations(trials.filter { it.roundId in ids })
    if (obs.isEmpty()) return null
    val post = computePosterior(obs, Sifi.posterior)
    val estimate = PooledEstimate(
        median = post.median,
        mean = post.mean,
        ci80 = listOf(post.ci80.first, post.ci80.second),
        ci95 = listOf(post.ci95.first, post.ci95.second),
        lock = lockFor(ModeId.SIFI, post.ci80.second - post.ci80.first),
        validRounds = ids.size,
        effectiveN = post.effectiveN,
        decay = 1.0,
        unweightedMedian = post.median,
        extras = mapOf("slopeMAP" to post.slopeMAP, "upperMAP" to post.upperMAP, "nObs" to post.nObs.toDouble()),
        computedAt = isoString(now),
        normsVersion = "0-none",
    )
    val marginal = ScopedMarginal(post.thresholdGrid, post.thresholdMarginal, shift = 0.0)
    return ScopedEstimate(estimate, marginal)
}

/** Weak-fusion detection over the three most recent poolable rounds. */
fun detectWeakIllusion(rounds: List<RoundRecord>, trials: List<TrialRecord>): Boolean {
    val pds = poolableRounds(rounds)
    // With fewer than three poolable rounds, weak fusion is never reported.
    if (pds.size < 3) return false
    val recent = pds.take(3)
    val ids = recent.map { it.id }.toSet()
    // First test: at least six answered fast illusion trials (≤50.01 ms) with a two-rate of at
    // most 0.35, e.g. 2 of 6 ≈ 0.33 returns true.
    val fastIllusion = sifiTrials(trials)
        .filter {
            it.t.roundId in ids &&
                it.p.condition == SifiCondition.ONE_FLASH_TWO_BEEPS &&
                !it.t.isPractice && answered(it)
        }
        .filter { it.p.deltaMs <= 50.01 }
    if (fastIllusion.size >= 6) {
        val rate = fastIllusion.count { it.r.reported == 2 }.toDouble() / fastIllusion.size
        if (rate <= 0.35) return true
    }

    // Fast-phase staircase floored with little fast-trial illusion.
    val floorCount = recent.count { r ->
        r.summary?.sifi?.staircaseEdge == SifiEdge.FLOOR.rawValue
    }
    // Second test: at least two of the three rounds ended with the staircase at its floor.
    if (floorCount >= 2) {
        // First delta of each round's grid as its starting-delta proxy.
        val startProxy = recent.associate { r ->
            r.id to buildDeltaGrid(r.device.frameMs, 25.0, 233.0)[0]
        }
        val nearStart = sifiTrials(trials)
            .filter {
                // The roundId check runs before getValue, so the lookup only happens for the three
                // rounds whose keys startProxy holds.
                it.t.roundId in ids &&
                    it.p.condition == SifiCondition.ONE_FLASH_TWO_BEEPS &&
                    Math.abs(it.p.deltaMs - startProxy.getValue(it.t.roundId)) < 0.5 &&
                    !it.t.isPractice && answered(it)
            }
        if (nearStart.isNotEmpty()) {
            val nearRate = nearStart.count { it.r.reported == 2 }.toDouble() / nearStart.size
            // For example, 2 twos among 5 near-start trials gives 0.4, which returns true.
            if (nearRate < 0.5) return true
        }
    }
    return false
}
