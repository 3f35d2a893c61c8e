package to.raldeto.lattice.engine

import java.time.Instant

/** Blink scoring surface. */
class BlinkScore(
    val pT1: RateEstimate,
    val pShort: RateEstimate,
    val pLong: RateEstimate,
    val depth: DifferenceEstimate,
    val nShortGivenT1: Double,
    val nLongGivenT1: Double,
    val settled: Boolean,
)

/**
 * Recency-weighted Beta posteriors for p(T1 correct) and p(T2 correct | T1 correct)
 * at short and long lags, plus the blink depth as the difference pLong − pShort.
 *
 * `settled` is true once `validRoundsPooled ≥ roundsToSettle`.
 */
fun scoreBlink(
    trials: List<BlinkTrialForScore>,
    decay: Double = 0.9,
    validRoundsPooled: Int = 0,
    roundsToSettle: Int = 10,
    prior: Blink.Prior = Blink.prior,
): BlinkScore {
    val w = { t: BlinkTrialForScore -> recencyWeight(t.roundsAgo, decay) }
    val valid = trials.filter { it.valid }
    val t1Mass = weightedCounts(valid.map { WeightedItem(it.t1Correct, w(it)) })
    // T2 accuracy is conditional on a correct T1. A lag class other than "short" or "long" still
    // adds to the T1 mass but to neither lag.
    val shortG = weightedCounts(valid.filter { it.t1Correct && it.lagClass == "short" }.map { WeightedItem(it.t2Correct, w(it)) })
    val longG = weightedCounts(valid.filter { it.t1Correct && it.lagClass == "long" }.map { WeightedItem(it.t2Correct, w(it)) })
    val pT1 = betaGridPosterior(t1Mass.k, t1Mass.n, prior.a, prior.b)
    val pShort = betaGridPosterior(shortG.k, shortG.n, prior.a, prior.b)
    val pLong = betaGridPosterior(longG.k, longG.n, prior.a, prior.b)
    return BlinkScore(
        pT1, pShort, pLong,
        depth = rateDifference(pLong, pShort),
        nShortGivenT1 = shortG.n,
        nLongGivenT1 = longG.n,
        settled = validRoundsPooled >= roundsToSettle,
    )
}

/**
 * Blink per-round acute gate: "timing" when the invalid trials exceed
 * `maxInvalidTrials`, "t1-rate" when the T1 rate of the valid trials is below `minT1Rate`.
 */
fun blinkAcuteGate(
    roundTrials: List<BlinkTrialForScore>,
    minT1Rate: Double = 0.5,
    maxInvalidTrials: Double = 1.0,
): Validity {
    val reasons = mutableListOf<String>()
    // The count is compared to a Double. With the default 1.0, one invalid trial passes and two
    // add "timing".
    if (roundTrials.count { !it.valid } > maxInvalidTrials) reasons.add("timing")
    val valid = roundTrials.filter { it.valid }
    val t1Rate = if (valid.isEmpty()) 0.0 else valid.count { it.t1Correct }.toDouble() / valid.size
    // With no valid trials, no "t1-rate" reason is added. Example: 3 of 8 valid T1 correct gives
    // 0.375 < 0.5, which fails.
    if (valid.isNotEmpty() && t1Rate < minT1Rate) reasons.add("t1-rate")
    return Validity(reasons)
}

/**
 * Compare the blink depth of two multi-round sessions, each scored without recency
 * weighting; `change` is post minus baseline.
 */
fun compareBlinkSessions(
    baseline: List<BlinkTrialForScore>,
    post: List<BlinkTrialForScore>,
): BlinkSessionComparison {
    // Flat recency (decay 1.0). Only the depth is used, so `settled` does not matter here.
    val depthOf = { ts: List<BlinkTrialForScore> ->
        val s = scoreBlink(ts, decay = 1.0)
        s.depth
    }
    val baselineDepth = depthOf(baseline)
    val postDepth = depthOf(post)
    return BlinkSessionComparison(baselineDepth, postDepth, subtractDifferences(postDepth, baselineDepth))
}

// ---------------------------------------------------------------------------
// Engine-layer wiring: blink rounds → scoring inputs → PooledEstimate.
// ---------------------------------------------------------------------------

/** Trial records that carry blink params and a blink response, as BlinkTrial. */
private fun blinkTrials(ts: List<TrialRecord>): List<BlinkTrial> = ts.mapNotNull { t ->
    val p = t.params.blink ?: return@mapNotNull null
    // A trial without both blink params and a blink response is dropped entirely rather than
    // counted as invalid.
    val r = t.response.blink ?: return@mapNotNull null
    BlinkTrial(t, p, r)
}

private fun blinkAnswered(x: BlinkTrial): Boolean =
    x.r.t1Reported.answered && x.r.t2Reported.answered

/** scoreBlink inputs from blink trials; practice trials are skipped unless `includePractice`. */
private fun blinkForScore(ts: List<BlinkTrial>, roundsAgo: (String) -> Int, includePractice: Boolean = false): List<BlinkTrialForScore> =
    ts.filter { includePractice || !it.t.isPractice }.map {
        // An unanswered T1 or T2 makes the trial invalid. `t2Correct` is computed even when T1 is
        // wrong, but scoring only uses it for T1-correct trials.
        BlinkTrialForScore(
            lagClass = it.p.lagClass,
            t1Correct = it.r.t1Reported.value == it.p.t1,
            t2Correct = it.r.t2Reported.value == it.p.t2,
            roundsAgo = roundsAgo(it.t.roundId),
            valid = it.t.valid && blinkAnswered(it),
        )
    }

/** Lock level for the given width of the depth CI80. */
fun blinkLock(width: Double): Int = lockFor(ModeId.BLINK, width)

/** `BlinkScore → PooledEstimate`, centred on the depth. */
private fun blinkToPooled(s: BlinkScore, validRounds: Int, decay: Double, unweighted: Double?, now: Instant): PooledEstimate =
    PooledEstimate(
        s.depth.median,
        s.depth.mean,
        s.depth.ci80,
        s.depth.ci95,
        blinkLock(s.depth.ci80[1] - s.depth.ci80[0]),
        validRounds,
        s.nShortGivenT1 + s.nLongGivenT1,
        decay,
        unweighted,
        linkedMapOf(
            "pT1" to s.pT1.median,
            "pShort" to s.pShort.median,
            "pLong" to s.pLong.median,
            "nShortGivenT1" to s.nShortGivenT1.toDouble(),
            "nLongGivenT1" to s.nLongGivenT1.toDouble(),
            "settled" to if (s.settled) 1.0 else 0.0,
        ),
        isoString(now),
        "0-none",
    )

/** Pooled Blink: recency-weighted score over the poolable rounds, with the unweighted depth alongside. */
fun pooledBlink(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant = Instant.now()): PooledEstimate? {
    val decay = settings.recencyDecay
    val rw = roundWeights(rounds, decay)
    // Only poolable rounds that have a recency weight are scored. `settled` and the round count
    // below still use every poolable round in `pr`.
    val poolable = poolableRounds(rounds).filter { rw.containsKey(it.id) }
    if (poolable.isEmpty()) return null
    // A round's `roundsAgo` is its index in `poolable`, so the order of `poolableRounds` decides
    // which rounds count as most recent.
    val poolIdx = HashMap<String, Int>(); poolable.forEachIndexed { i, r -> poolIdx[r.id] = i }
    val pr = poolableRounds(rounds)
    val s = scoreBlink(
        blinkForScore(blinkTrials(trials).filter { poolIdx.containsKey(it.t.roundId) }, roundsAgo = { poolIdx.getValue(it) }),
        decay = decay, validRoundsPooled = pr.size,
    )
    val scoped = pr.map { it.id }.toSet()
    // Same poolable rounds at flat weight (every `roundsAgo` is 0, decay 1.0). Its depth median is
    // reported as the unweighted value next to the weighted estimate.
    val acute = scoreBlink(blinkForScore(blinkTrials(trials).filter { scoped.contains(it.t.roundId) }, roundsAgo = { 0 }), decay = 1.0, validRoundsPooled = pr.size)
    return blinkToPooled(s, pr.size, decay, unweighted = acute.depth.median, now = now)
}

/** Scoped Blink: unweighted score over all poolable rounds; the marginal is a
 * ScopedMarginal over the depth grid. */
fun scopedBlink(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now()): ScopedEstimate? {
    val pr = poolableRounds(rounds)
    val scoped = pr.map { it.id }.toSet()
    if (scoped.isEmpty()) return null
    val s = scoreBlink(blinkForScore(blinkTrials(trials).filter { scoped.contains(it.t.roundId) }, roundsAgo = { 0 }), decay = 1.0, validRoundsPooled = scoped.size)
    return ScopedEstimate(blinkToPooled(s, scoped.size, 1.0, unweighted = s.depth.median, now = now), Blink.depthMarginal(s.depth))
}

/** Depth grid as a ScopedMarginal. */
fun Blink.depthMarginal(d: DifferenceEstimate): ScopedMarginal =
    ScopedMarginal((0 until d.grid.size).map { d.min + it * d.step }, d.grid, 0.0)

/** Validates a blink round: an aborted round fails with its abort reason; otherwise the
 * invalid-trial gate applies, plus the acute gate for non-practice rounds. */
fun validateBlink(input: ValidateInput): Validity {
    // An aborted round fails only with its abort reason; no trial gate runs.
    input.aborted?.let { return Validity(listOf(it)) }
    val all = blinkTrials(input.roundTrials)
    val elapsed = invalidTrialGate(all.map { it.t }, { true }, 1, input.practice)
    // An infinite `maxInvalidTrials` turns off the "timing" reason here, because
    // `invalidTrialGate` already counts invalid trials. Practice trials are kept so a practice
    // round still has inputs, but its acute reasons are dropped below.
    val gate = blinkAcuteGate(blinkForScore(all, roundsAgo = { 0 }, includePractice = true), minT1Rate = 0.5, maxInvalidTrials = Double.POSITIVE_INFINITY)
    return Validity(reasons = elapsed + (if (input.practice) emptyList() else gate.reasons))
}

/** Per-round Blink summary: valid answered trials and their T1-correct count, then
 * T2-correct tallies per lag among the T1-correct trials. */
fun summarizeBlinkRound(roundTrials: List<TrialRecord>): BlinkRoundSummary {
    val ran = blinkTrials(roundTrials).filter { it.t.valid && blinkAnswered(it) }
    // As in scoring, T2 tallies count only trials with T1 correct.
    val ranCorrect = ran.filter { it.r.t1Reported.value == it.p.t1 }
    val short = ranCorrect.filter { it.p.lagClass == "short" }
    val long = ranCorrect.filter { it.p.lagClass == "long" }
    val t2 = { arr: List<BlinkTrial> -> arr.count { it.r.t2Reported.value == it.p.t2 } }
    return BlinkRoundSummary(
        t1 = Tally(ran.size, ranCorrect.size),
        shortT2givenT1 = Tally(short.size, t2(short)),
        longT2givenT1 = Tally(long.size, t2(long)),
    )
}

/** Per-round depth median. Null unless both lag types have ≥1 valid T1-correct trial;
 * `scoreBlink` at flat recency (decay = 1.0) over this round's trials. */
fun roundDepth(roundTrials: List<TrialRecord>): Double? {
    val ts = blinkForScore(blinkTrials(roundTrials), roundsAgo = { 0 })
    fun has(lag: String) = ts.any { it.valid && it.t1Correct && it.lagClass == lag }
    // Without a T1-correct trial at both lags, one side of the depth would rest on the prior
    // alone.
    if (!(has("long") && has("short"))) return null
    return scoreBlink(ts, decay = 1.0).depth.median
}
