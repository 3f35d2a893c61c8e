/*
 * Turns enumeration trial records into scores. Records are reduced to EnumTrial, filtered, and
 * mapped to EnumTrialForScore. scoreEnumeration then builds weighted observations, fits the Count
 * posterior and derives span70, the level where the fitted curve reaches 0.7. pooledEnum and
 * scopedEnum wrap these scores as estimates across poolable rounds, summarizeEnumRound reports one
 * round, and accuracyByN tallies hits per presented count. A round's validity joins a trial-timing
 * gate with a sanity gate, which is fed by sanityResult for this round and sanityHistory for
 * earlier ones.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Result of scoreEnumeration. span and spanCi80 come from the sampled span70 and are null when no
 * trial was scored. spanCurveMedian is a single inverse-curve level built from point estimates.
 * The error fields are null when no scored trial carried a reported value.
 */
class EnumScore(
    val span: Double?,
    val spanCi80: List<Double>?,
    val spanCurveMedian: Double?,
    val thetaMedian: Double,
    val ci80: Pair<Double, Double>,
    val meanAbsError: Double?,
    val signedError: Double?,
    val effectiveN: Double,
    val nObs: Int,
    val posterior: PosteriorResult,
    val joint: JointPosterior,
    val derived: DerivedResult?
)

/**
 * Enumeration scoring.
 */

/** Level at 70% selection probability; lower/direction from the count posterior config. */
fun Count.span70(theta: Double, slope: Double, upper: Double): Double? {
    /**
     * derivedQuantity and derivedHistogram call this once for each joint posterior sample.
     */
    return levelAtProbabilityFor(theta, slope, upper, posterior.lower, posterior.direction, 0.7)
}

/**
 * Inverse curve lookup for arbitrary probability. Returns null when p is outside
 * the curve's range or the level falls outside [xMin, xMax].
 */
fun Count.levelAtProbability(
    res: PosteriorResult,
    cfg: PsychometricConfig,
    p: Double,
    xMin: Double,
    xMax: Double,
    step: Double = 0.01,
): Double? {
    val thetaMedian = res.median
    val slopeMAP = res.slopeMAP
    val upperMAP = res.upperMAP
    // At or beyond the floor or the fitted ceiling, norm would reach 0 or 1 and the log would be
    // undefined or infinite, so these cases return null.
    if (p <= cfg.lower || p >= upperMAP) return null
    val norm = (p - cfg.lower) / (upperMAP - cfg.lower)
    // Worked case: lower 0.5, upperMAP 0.9 and p 0.7 give norm 0.5, 1/norm - 1 = 1 and a log of 0,
    // so the level equals thetaMedian.
    val logOdds = log(1.0 / norm - 1.0)
    // DECREASING flips the sign, so a higher p moves the level the other way along the axis.
    val level = if (cfg.direction === Direction.DECREASING) {
        thetaMedian + logOdds * slopeMAP
    } else {
        thetaMedian - logOdds * slopeMAP
    }
    if (level < xMin || level > xMax) return null
    // Snaps the level to a multiple of step; with step 0.05, a level of 6.37 is 127.4 steps before
    // jsRound.
    return jsRound(level / step) * step
}

/**
 * Scores enumeration trials. The derived quantity is span70.
 */
fun scoreEnumeration(trials: List<EnumTrialForScore>, decay: Double = 0.85): EnumScore {
    // Only valid trials with an answer are scored.
    val scs = mutableListOf<Observation>()
    var absSum = 0.0
    var signedSum = 0.0
    var errCount = 0
    for (t in trials) {
        // An invalid or unanswered trial adds neither an observation nor an error term.
        if (!t.valid || !t.reported.answered) continue
        val y = t.n.toDouble()
        // An answered trial whose reported value is null still becomes an incorrect observation,
        // but the error sums below skip it.
        val correct = t.reported.value == t.n
        val w = recencyWeight(t.roundsAgo, decay)
        scs += Observation(y, correct, w)
        val rep = t.reported.value
        if (rep != null) {
            // Example: reports of 6 and 4 for n = 5 give absolute errors 1 and 1 and signed errors
            // +1 and -1, so meanAbsError is 1 and signedError is 0.
            absSum += abs(rep - t.n).toDouble()
            signedSum += (rep - t.n).toDouble()
            errCount++
        }
    }
    val posterior = Count.posterior
    // Both fits use the same observations and the shared Count.posterior config; res supplies
    // thetaMedian, ci80 and the MAP slope and upper, and joint feeds the sampled span70.
    val res = computePosterior(scs, posterior)
    val joint = computeJointPosterior(scs, posterior)
    // With no observations, derived and spanCurveMedian stay null, and toPooled later returns
    // null.
    val derived = if (scs.isEmpty()) null
        else derivedQuantity(joint, posterior) { theta, slope, upper ->
            Count.span70(theta, slope, upper)
        }
    // Looks up the curve at p 0.7, keeps only levels from 3 to 11 and snaps them to 0.05 steps; a
    // level out of range gives null.
    val spanCurveMedian = if (scs.isEmpty()) null
        else Count.levelAtProbability(res, posterior, 0.7, 3.0, 11.0, 0.05)
    return EnumScore(
        span = derived?.median,
        spanCi80 = derived?.ci80,
        spanCurveMedian = spanCurveMedian,
        thetaMedian = res.median,
        ci80 = res.ci80,
        meanAbsError = if (errCount > 0) absSum / errCount else null,
        signedError = if (errCount > 0) signedSum / errCount else null,
        effectiveN = res.effectiveN,
        nObs = res.nObs,
        posterior = res,
        joint = joint,
        derived = derived,
    )
}

/**
 * Sanity gate. The round is invalid when this round's sanity check failed and,
 * counting it together with up to three prior results, at least two of at least
 * three results failed.
 */
fun sanityGate(thisRound: Boolean?, recent: List<Boolean>): SanityGate {
    // A null thisRound, meaning no usable sanity trial, counts as no failure, so such a round is
    // never invalidated here.
    val cur = (thisRound == false) // sanity: false = failure
    val lastThree = recent.takeLast(3)
    // Example: recent [true, false, false, true] with a failing round takes [false, false, true],
    // giving 3 fails of 4 results, so the round is invalid. With recent [false], only 2 results
    // exist and the round stays valid despite two fails.
    val fails = lastThree.count { !it } + if (cur) 1 else 0
    val trialsAvailable = lastThree.size + if (cur) 1 else 0
    // Invalid once current fails AND at least 2 of the counted results fail.
    val invalid = if (!cur) false else trialsAvailable >= 3 && fails >= 2
    return SanityGate(invalid = invalid, sanityMiss = cur)
}

/** nextRoundStartN: round(pooled_span) clamped to Count.laterStartClamp, else 5. */
fun nextRoundStartN(pooledSpan: Double?): Int {
    if (pooledSpan == null || !pooledSpan.isFinite()) return 5
    // Example: a pooled span of 7.6 becomes 8 through jsRound, and Count.laterStartClamp then
    // bounds it.
    return max(Count.laterStartClamp.lo, min(Count.laterStartClamp.hi, jsRound(pooledSpan).toInt()))
}

// --- Compose input reductions ---

private fun enumTrials(ts: List<TrialRecord>): List<EnumTrial> = ts.mapNotNull { t ->
    val params = t.params.enumeration ?: return@mapNotNull null
    // Records lacking either enumeration params or an enumeration response are dropped, so trials
    // from other modes in the list are ignored.
    val reported = t.response.enumeration ?: return@mapNotNull null
    EnumTrial(t, params, reported)
}

/**
 * A null reported value never equals n, so it counts as incorrect.
 */
private fun isCorrect(x: EnumTrial): Boolean =
    x.r.reported.value == x.p.n

/**
 * roundsAgo is looked up for each trial by round id; callers pass a constant 0 when recency should
 * not matter.
 */
private fun forScore(
    ts: List<EnumTrial>, roundsAgo: (String) -> Int, includePractice: Boolean = false,
): List<EnumTrialForScore> = ts
    .filter { includePractice || !it.t.isPractice }
    .map {
        EnumTrialForScore(
            n = it.p.n,
            reported = it.r.reported,
            roundsAgo = roundsAgo(it.t.roundId),
            sanity = it.p.sanityTrial,
            valid = it.t.valid,
        )
    }

private fun toPooled(
    s: EnumScore, validRounds: Int, decay: Double, unweighted: Double?, now: Instant,
): PooledEstimate? {
    // Returns null when scoreEnumeration had no observations, because span, spanCi80 and derived
    // are then all null.
    val span = s.span ?: return null
    val ci80 = s.spanCi80 ?: return null
    val d = s.derived ?: return null
    // The lock comes from the width of the 80% interval: ci80 [5.2, 6.8] gives a width of 1.6 for
    // enumLock. ci80 must hold at least two values. Null extras stay null in the map.
    return PooledEstimate(
        median = span,
        mean = d.mean,
        ci80 = ci80,
        ci95 = d.ci95,
        lock = enumLock(ci80[1] - ci80[0]),
        validRounds = validRounds,
        effectiveN = s.effectiveN,
        decay = decay,
        unweightedMedian = unweighted,
        extras = mapOf(
            "thetaMedian" to s.thetaMedian,
            "slopeMAP" to s.posterior.slopeMAP,
            "upperMAP" to s.posterior.upperMAP,
            "spanCurveMedian" to s.spanCurveMedian,
            "meanAbsError" to s.meanAbsError,
            "signedError" to s.signedError,
            "nObs" to s.nObs.toDouble(),
        ),
        computedAt = isoString(now),
        normsVersion = "0-none",
    )
}

/**
 * Applies lockFor's rules for ModeId.ENUM to an interval width.
 */
fun enumLock(width: Double): Int = lockFor(ModeId.ENUM, width)

fun pooledEnum(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? {
    val decay = settings.recencyDecay
    val weights = roundWeights(rounds, decay)
    // Only poolable rounds that roundWeights kept count toward the weighted score.
    val poolable = poolableRounds(rounds).filter { weights.containsKey(it.id) }
    val roundAge = HashMap<String, Int>()
    // A round's position in the poolableRounds order becomes its roundsAgo value for recency
    // weighting.
    poolable.forEachIndexed { i, r -> roundAge[r.id] = i }
    val enumerated = enumTrials(trials)
    // Dropping trials outside these rounds keeps roundAge.getValue below from throwing.
    val inRounds = enumerated.filter { roundAge[it.t.roundId] != null }
    val weighted = scoreEnumeration(
        forScore(inRounds, { roundAge.getValue(it) }),
        decay = decay,
    )
    // Unweighted estimate: every poolable round, no recency decay.
    val poolableAll = poolableRounds(rounds).map { it.id }.toSet()
    val allTrials = enumerated.filter { poolableAll.contains(it.t.roundId) }
    // Decay 1.0 and roundsAgo 0 treat every trial alike; only the span is kept, and it becomes
    // unweightedMedian.
    val unw = scoreEnumeration(forScore(allTrials, { 0 }), decay = 1.0)
    // validRounds counts all poolable rounds, not just the weighted subset.
    return toPooled(weighted, poolableAll.size, decay, unw.span, now)
}

fun scopedEnum(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    now: Instant = Instant.now(),
): ScopedEstimate? {
    val poolableAll = poolableRounds(rounds).map { it.id }.toSet()
    val allTrials = enumTrials(trials).filter { poolableAll.contains(it.t.roundId) }
    val all = scoreEnumeration(forScore(allTrials, { 0 }), decay = 1.0)
    // The unweighted score serves both as the pooled estimate and as its own unweightedMedian, and
    // decay is reported as 1.0.
    val pooled = toPooled(all, poolableAll.size, 1.0, all.span, now) ?: return null
    if (all.span == null) return null
    // Builds a histogram of span70 over the joint posterior from 0 to 12 in 0.05 bins; a null
    // histogram makes the whole result null.
    val marginal = derivedHistogram(
        joint = all.joint,
        cfg = Count.posterior,
        fn = { theta, slope, upper -> Count.span70(theta, slope, upper) },
        min = 0.0,
        max = 12.0,
        step = 0.05,
    ) ?: return null
    return ScopedEstimate(pooled, marginal)
}

fun sanityResult(roundTrials: List<TrialRecord>): Boolean? {
    // Only valid, answered sanity trials count; practice trials are not filtered out here.
    val sanities = enumTrials(roundTrials)
        .filter { it.p.sanityTrial && it.t.valid && it.r.reported.answered }
    // With several sanity trials, the one with the highest index decides; with none, the result is
    // null.
    return stableSorted(sanities) { a, b -> a.t.index < b.t.index }
        .lastOrNull()?.let { isCorrect(it) }
}

fun sanityHistory(priorRounds: List<RoundRecord>, priorTrials: List<TrialRecord>): List<Boolean> {
    // Leaves out practice rounds, aborted rounds and rounds already invalidated for sanity, so a
    // failure that invalidated a round is not counted again in later gates.
    val ordered = stableSorted(
        priorRounds.filter { !it.isPractice && !wasAborted(it) && !it.invalidReasons.contains("sanity") },
    ) { a, b -> a.startedAt < b.startedAt }
    val byRound = priorTrials.groupBy { it.roundId }
    // Results run oldest first by startedAt, so sanityGate's takeLast(3) sees the most recent
    // ones; a round with no sanity trial adds nothing.
    return ordered.mapNotNull { sanityResult(byRound[it.id] ?: emptyList()) }
}

fun validateEnum(input: ValidateInput): Validity {
    val aborted = input.aborted
    // An abort reason replaces every other check.
    if (aborted != null) return Validity(listOf(aborted))
    var reasons = invalidTrialGate(input.roundTrials, countsReasons(Count.timingReasons), 2, input.practice)
    // Practice rounds skip the sanity gate and keep only the trial gate's reasons.
    if (!input.practice) {
        val sg = sanityGate(
            thisRound = sanityResult(input.roundTrials),
            recent = sanityHistory(input.priorRounds, input.priorTrials),
        )
        // sanityHistory looks for this "sanity" reason to leave the round out of later histories.
        if (sg.invalid) reasons = reasons + "sanity"
    }
    return Validity(reasons)
}

fun summarizeEnumRound(roundTrials: List<TrialRecord>, includePractice: Boolean = false): EnumRoundSummary {
    val ts = enumTrials(roundTrials).filter { includePractice || !it.t.isPractice }
    // Only valid, answered trials count toward trials, correct and the score; with none, every
    // score field is null.
    val valid = ts.filter { it.t.valid && it.r.reported.answered }
    val score = if (valid.isEmpty()) null else scoreEnumeration(
        forScore(valid, { 0 }, includePractice), decay = 1.0,
    )
    // sanityCorrect is always wrapped, so the serializer always writes the key, as null when the
    // round had no usable sanity trial.
    return EnumRoundSummary(
        roundSpanMedian = score?.span,
        roundSpanCi80 = score?.spanCi80,
        trials = valid.size,
        correct = valid.count { isCorrect(it) },
        meanAbsError = score?.meanAbsError,
        signedError = score?.signedError,
        sanityCorrect = Null(sanityResult(roundTrials)),
    )
}

fun accuracyByN(trials: List<TrialRecord>, validRoundIds: Set<String>): List<EnumAccuracyPoint> {
    val map = HashMap<Int, EnumAccuracyPoint>()
    for (t in enumTrials(trials)) {
        // Practice, invalid and unanswered trials, and trials outside validRoundIds, are left out.
        if (t.t.isPractice || !t.t.valid || !validRoundIds.contains(t.t.roundId) || !t.r.reported.answered) continue
        val cur = map[t.p.n] ?: EnumAccuracyPoint(t.p.n, 0, 0)
        val add = if (isCorrect(t)) 1 else 0
        // Example: three answered trials at n 5, two of them correct, give k 2 and n 3 for x 5.
        map[t.p.n] = cur.copy(k = cur.k + add, n = cur.n + 1)
    }
    // Returns one point per distinct count, in ascending x.
    return map.values.sortedBy { it.x }
}
