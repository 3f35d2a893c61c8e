package to.raldeto.lattice.engine

import java.time.Instant

// BIND scoring, validity, and pooled estimate.
//
// Each trial asks "did the shape change?". The "changed" rate on "feature" and
// "swap" probes gives the two hit rates, on "same" probes the false-alarm rate.
// The cost is the gap between feature-change and swap hit rates. Check trials
// are not scored on their own; they gate the round's validity (a missed check
// in the round voids it). The estimate counts as settled after `settleRounds`
// valid rounds.

/// Did the snap match the ground truth of the trial? Null when there was no answer.
fun Bind.correct(p: BindParams, r: BindResponse): Boolean? {
    val changed = r.saidChanged ?: return null
    return changed == (p.bindKind in changedKinds);
}

fun Bind.score(
    trials: List<Bind.TrialForScore>,
    decay: Double = 0.9,
    validRoundsPooled: Int = 0,
): Bind.Score {
    // Recency-weighted "changed" counts over the valid, answered trials of one kind.
    fun counts(kind: String): WeightedCounts =
        weightedCounts(
            trials
                .filter { it.valid && it.kind == kind && it.saidChanged != null }
                .map { WeightedItem(it.saidChanged == true, recencyWeight(it.roundsAgo, decay)) },
        )

    val feature = counts("feature")
    val swap = counts("swap")
    val same = counts("same")
    val hitFeature = betaGridPosterior(feature.k, feature.n, 0.5, 0.5)
    val hitSwap = betaGridPosterior(swap.k, swap.n, 0.5, 0.5)
    val falseAlarm = betaGridPosterior(same.k, same.n, 0.5, 0.5)
    // The cost is the feature-change hit rate minus the swap hit rate.
    return Bind.Score(
        hitFeature = hitFeature,
        hitSwap = hitSwap,
        falseAlarm = falseAlarm,
        cost = rateDifference(hitFeature, hitSwap),
        settled = validRoundsPooled >= settleRounds,
    )
}

private fun bindTrials(ts: List<TrialRecord>): List<BindTrial> = ts.mapNotNull { t ->
    val p = t.params.bind ?: return@mapNotNull null
    val r = t.response.bind ?: return@mapNotNull null
    BindTrial(t, p, r)
}

// Non-practice trials as scoring input; `roundsAgo` maps a round id to its age.
private fun bindForScore(ts: List<BindTrial>, roundsAgo: (String) -> Int): List<Bind.TrialForScore> =
    ts.filter { !it.t.isPractice }
        .map { Bind.TrialForScore(it.p.bindKind, it.r.saidChanged, roundsAgo(it.t.roundId), it.t.valid) }

private val bindGateReasons = setOf("check-acute", "check", "catch-bias")

private fun bindToPooled(
    s: Bind.Score,
    validRounds: Int,
    decay: Double,
    unweighted: Double?,
    now: Instant,
): PooledEstimate = PooledEstimate(
    s.cost.median,
    s.cost.mean,
    s.cost.ci80,
    s.cost.ci95,
    lockFor(ModeId.BIND, s.cost.ci80[1] - s.cost.ci80[0]),
    validRounds,
    s.hitFeature.n + s.hitSwap.n,
    decay,
    unweighted,
    linkedMapOf("pHitFeature" to s.hitFeature.median, "pHitSwap" to s.hitSwap.median, "pFalseAlarm" to s.falseAlarm.median, "settled" to if (s.settled) 1.0 else 0.0),
    isoString(now),
    "0-none",
)

/// Pooled estimate for BIND: the feature-minus-swap hit-rate difference over
/// poolable rounds, recency-weighted, with the unweighted median alongside.
fun Bind.pooled(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? {
    val runs = poolableRounds(rounds)
    if (runs.isEmpty()) return null
    val weights = roundWeights(rounds, settings.recencyDecay)
    // A round's position in `runs` serves as its age. Trials of rounds without a weight drop out
    // of the weighted score.
    val index = runs.filter { it.id in weights }.mapIndexed { i, r -> r.id to i }.toMap()
    val all = bindTrials(trials)
    val inWindow = all.filter { it.t.roundId in index }
    // settled counts every poolable round, not only the weighted ones.
    val s = score(bindForScore(inWindow) { index.getValue(it) }, settings.recencyDecay, runs.size)
    val ids = runs.map { it.id }.toSet()
    // Every trial gets age 0 and decay 1.0, so all weigh alike. This covers all poolable rounds,
    // including those without a weight.
    val unweighted = score(bindForScore(all.filter { it.t.roundId in ids }) { 0 }, 1.0, runs.size)
    return bindToPooled(s, runs.size, settings.recencyDecay, unweighted.cost.median, now)
}

/// Unweighted estimate over all poolable rounds, with the cost's grid marginal.
fun Bind.scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now()): ScopedEstimate? {
    val ids = poolableRounds(rounds).map { it.id }.toSet()
    if (ids.isEmpty()) return null
    val inWindow = bindTrials(trials).filter { it.t.roundId in ids }
    val s = score(bindForScore(inWindow) { 0 }, 1.0, ids.size)
    val lo = s.cost.min
    val sc = s.cost.step
    val estimate = bindToPooled(s, ids.size, 1.0, s.cost.median, now)
    // Grid point i sits at min + i·step. For example, min -1 and step 0.01 put point 2 at -0.98.
    val xs = List(s.cost.grid.size) { i -> lo + i * sc }
    val si = ScopedMarginal(xs, s.cost.grid, 0.0)
    return ScopedEstimate(estimate, si)
}

/// Per-round summary.
fun Bind.summarize(roundTrials: List<TrialRecord>): BindRoundSummary {
    val entries = bindTrials(roundTrials).filter { !it.t.isPractice && it.t.valid && it.r.saidChanged != null }
    val checks = entries.filter { isCheck(it.p.bindKind) }

    fun of(kind: String): List<BindTrial> = entries.filter { it.p.bindKind == kind }

    val hitFeature = BindRoundSummary.Hits(of("feature").size, of("feature").count { it.r.saidChanged == true })
    val hitSwap = BindRoundSummary.Hits(of("swap").size, of("swap").count { it.r.saidChanged == true })
    val falseAlarms = BindRoundSummary.FalseAlarms(of("same").size, of("same").count { it.r.saidChanged == true })
    // This is null when no valid, answered check exists.
    val lastCheck = checks.lastOrNull()?.let { correct(it.p, it.r) }
    return BindRoundSummary(
        feature = hitFeature,
        swap = hitSwap,
        same = falseAlarms,
        checkCorrect = lastCheck,
    )
}

// BIND trials of prior non-practice, non-aborted rounds that no BIND gate voided,
// one list per round in start order, each list in trial order.
private fun bindPassedHistory(priorRounds: List<RoundRecord>, priorTrials: List<TrialRecord>): List<List<BindTrial>> {
    // Rounds voided by a BIND gate are left out, so their checks and catches never feed later
    // gates.
    val passed = priorRounds.filter { r ->
        !r.isPractice && !wasAborted(r) && r.invalidReasons.none { it in bindGateReasons }
    }
    // Rounds with equal start times keep their input order.
    val sorted = stableSorted(passed) { a, b -> a.startedAt < b.startedAt }
    val byRound = HashMap<String, MutableList<BindTrial>>()
    for (e in bindTrials(priorTrials)) {
        byRound.getOrPut(e.t.roundId) { ArrayList() }.add(e)
    }
    return sorted.map { r ->
        stableSorted(byRound[r.id] ?: emptyList()) { a, b -> a.t.index < b.t.index }
    }
}

/// Validity: the trial gate, then the check gates ("check-acute" for a missed
/// check in this round, "check" for too many misses over the check window) and
/// the false-alarm gate on "same" trials ("catch-bias").
fun Bind.validate(input: ValidateInput): Validity {
    // An aborted round reports only its abort reason and skips every other gate.
    input.aborted?.let { return Validity(listOf(it)) }
    val rules = validity
    val reasons = invalidTrialGate(input.roundTrials, countsReasons(timingReasons), rules.maxInvalidTrials, input.practice).toMutableList()
    // Practice rounds face only the trial gate.
    if (input.practice) return Validity(reasons)

    fun answered(e: BindTrial): Boolean = e.t.valid && e.r.saidChanged != null

    // Correctness of the last answered check trial, or null if there was none.
    fun checkOf(entries: List<BindTrial>): Boolean? =
        entries.filter { isCheck(it.p.bindKind) && answered(it) }.map { correct(it.p, it.r)!! }.lastOrNull()

    val current = stableSorted(bindTrials(input.roundTrials)) { a, b -> a.t.index < b.t.index }
    val last = checkOf(current)
    val history = bindPassedHistory(input.priorRounds, input.priorTrials)
    // A missed check in this round voids it at once, and the window test is skipped.
    if (last == false) {
        reasons.add("check-acute")
    } else {
        // With no answered check this round, `kept` holds at most checkWindow - 1 results, so
        // "check" can only fire in a round that has one. For example, with checkWindow 5 and
        // checkMissesToVoid 2, the last four prior results plus this one are judged, and two
        // misses among them void the round.
        val kept = history.mapNotNull { checkOf(it) }.takeLast(rules.checkWindow - 1) + listOfNotNull(last)
        if (kept.size >= rules.checkWindow && kept.count { !it } >= rules.checkMissesToVoid) reasons.add("check")
    }

    // The window spans passed prior rounds and this round, keeping the last faWindow answered
    // "same" trials. It is judged only when full, and the rate must strictly exceed the limit. For
    // example, with faWindow 10 and a limit of 0.3, 4 false alarms give 0.4 and void the round,
    // but 3 do not.
    val catches = (history.flatten() + current).filter { it.p.bindKind == "same" && answered(it) }.takeLast(rules.faWindow)
    if (catches.size >= rules.faWindow) {
        val falseAlarms = catches.count { it.r.saidChanged == true }
        if (falseAlarms.toDouble() / catches.size > rules.maxFalseAlarmRate) reasons.add("catch-bias")
    }

    return Validity(reasons)
}

val Bind.settleRounds: Int
    get() = 10
