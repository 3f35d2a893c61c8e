/*
 * Maps mask trials onto the shared threshold machinery and gates rounds on their check trials.
 * osmSpec turns each valid, answered trial into a point at its trail duration, and the pooling,
 * scoping and summary functions all pass it to the generic threshold helpers. validateMask first
 * applies the timing gate, then, for non-practice rounds only, weighs this round's check answers
 * against the answered checks from earlier passed rounds.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/**
 * The level is the trail duration at which the decreasing curve, with osmPosterior.lower as its
 * floor, falls to 0.75 correct; point returns null for trials without params, response or an
 * answer, so they add nothing.
 */
val osmSpec = ThresholdSpec(
    mode = ModeId.OSM, cfg = osmPosterior,
    level = { ps, xs, peak -> levelAtProbabilityFor(ps, xs, peak, osmPosterior.lower, Direction.DECREASING, 0.75) },
    hist = HistSpec(0.0, 600.0, 2.0),
    point = { t ->
        val p = t.params.osm
        val r = t.response.osm
        if (p == null || r == null || !osmAnswered(t)) null
        else ThresholdPoint(p.trailMs, osmCorrect(p, r), p.isCheck)
    }
)

private val maskCheckReasons = setOf("check-acute", "check")

/**
 * A trial is correct when the reported gap equals the gap at targetIndex, e.g. with targetIndex 2
 * only the third entry of gaps counts as right.
 */
fun osmCorrect(p: OsmParams, r: OsmResponse): Boolean = r.reported == p.gaps[p.targetIndex]

private fun osmAnswered(t: TrialRecord): Boolean =
    t.valid && t.response.osm?.reported != null

fun pooledMask(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? = pooledThreshold(osmSpec, rounds, trials, settings, now)

fun scopedMask(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    now: Instant = Instant.now(),
): ScopedEstimate? = scopedThreshold(osmSpec, rounds, trials, now)

fun summarizeMaskRound(roundTrials: List<TrialRecord>): ThresholdRoundSummary = summarizeThresholdRound(osmSpec, roundTrials)

/**
 * Gives one entry per non-practice check trial in index order, with null rather than false for
 * unanswered ones, so a missing answer stays distinct from a wrong one.
 */
fun maskRoundChecks(roundTrials: List<TrialRecord>): List<Boolean?> =
    roundTrials
        .filter { it.params.osm?.isCheck == true && !it.isPractice }
        .sortedBy { it.index }
        .map { t -> if (osmAnswered(t)) osmCorrect(t.params.osm!!, t.response.osm!!) else null }

/** Answered mask checks from earlier non-practice rounds, in start order.
 *  Aborted rounds and rounds that failed the check gate are skipped. */
fun maskCheckHistory(priorRounds: List<RoundRecord>, priorTrials: List<TrialRecord>): List<Boolean> {
    val byRound = priorTrials.groupBy { it.roundId }
    return priorRounds
        .filter {
            !it.isPractice && !wasAborted(it) &&
                it.invalidReasons.none { r -> r in maskCheckReasons }
        }
        .sortedBy { it.startedAt }
        .flatMap { maskRoundChecks(byRound[it.id] ?: emptyList()).filterNotNull() }
}

fun validateMask(input: ValidateInput): Validity {
    // An abort short-circuits, and its reason is the only one reported.
    if (input.aborted != null) return Validity(listOf(input.aborted))
    val reasons = invalidTrialGate(input.roundTrials, countsReasons(Mask.timingReasons),
        2, input.practice)
    // Practice rounds skip the check gate, so their validity rests on the timing gate alone.
    if (input.practice) return Validity(reasons)
    // maskGate receives this round's checks, the history from passed rounds and a window of 6, and
    // applies a 0.6 cut-off.
    val gate = maskGate(maskRoundChecks(input.roundTrials),
        maskCheckHistory(input.priorRounds, input.priorTrials), 6)
    return Validity(reasons + gate.reasons)
}

/** Per-trail-level correct/total counts over answered, non-practice trials from valid rounds. */
fun maskAccuracyByTrail(trials: List<TrialRecord>, validRoundIds: Set<String>): List<AccuracyAtLevel> {
    val byLevel = mutableMapOf<Double, AccuracyAtLevel>()
    for (t in trials) {
        val p = t.params.osm ?: continue
        val r = t.response.osm
        if (r == null || t.isPractice || t.roundId !in validRoundIds || !osmAnswered(t)) continue
        // Buckets are keyed by jsRound(trailMs), so durations that round alike share one entry; k
        // counts correct answers and n counts answered trials.
        val x = jsRound(p.trailMs)
        val cur = byLevel[x] ?: AccuracyAtLevel(x, 0, 0)
        byLevel[x] = cur.copy(k = cur.k + if (osmCorrect(p, r)) 1 else 0, n = cur.n + 1)
    }
    // Levels come back in ascending trail order.
    return byLevel.values.toList().sortedBy { it.x }
}
