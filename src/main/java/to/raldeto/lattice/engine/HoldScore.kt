package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Hold's posterior: a decreasing psychometric over the capacity core
 * f(n; k, s) = (1 + (n/k)^s)^(−1/s), which is 1 at n = 0 and falls toward 0
 * as n grows past k.
 */
val holdPosterior = PsychometricConfig(
    gridRange(0.5, 8.0, 0.05),
    Hold.Posterior.sharpness,
    Hold.Posterior.uppers,
    0.5,
    Direction.DECREASING,
    priorThreshold = { d -> 1.0 / d },
    core = ::capacityCore,
)

/**
 * At n = 0 this is 1, and at n = k it is 2^(−1/s); for s = 2 that is about 0.707. Larger s gives a
 * sharper drop around k.
 */
fun capacityCore(n: Double, k: Double, s: Double): Double =
    (1.0 + (n / k).pow(s)).pow(-1.0 / s)

/** The score module's declaration for Hold. */
val holdSpec = ThresholdSpec(
    mode = ModeId.HOLD,
    cfg = holdPosterior,
    level = { d, _, _ -> d },
    hist = HistSpec(0.0, 8.0, 0.05),
    point = fn@{ t ->
        val params = t.params.hold ?: return@fn null
        val response = t.response.hold ?: return@fn null
        // A trial with unreadable params or response, or one that is invalid or unanswered, yields
        // no point and stays out of the fit.
        if (!holdAnswered(t)) return@fn null
        ThresholdPoint(params.n.toDouble(), holdCorrect(params, response), params.catchTrial)
    },
    extras = { fit, trials ->
        val k = cowanK(trials)
        val s75 = derivedQuantity(fit.joint, holdPosterior) { th, k2, s ->
            holdLevelAt(th, k2, s, 0.75)
        }
        linkedMapOf(
            "cowanK" to k?.k,
            "cowanN" to k?.n?.toDouble(),
            "cowanHits" to k?.hits,
            "cowanFalseAlarms" to k?.falseAlarms,
            "span75" to s75?.median,
            "span75Lo" to s75?.ci80?.get(0),
            "span75Hi" to s75?.ci80?.get(1),
        )
    },
)

/**
 * The span at accuracy level [p]: the inverse of the capacity core.
 * Closed form: d = κ·(((p − 0.5)/(U − 0.5))^(−γ) − 1)^(1/γ). null when p ≤ 0.5
 * or p ≥ U.
 */
fun holdLevelAt(k: Double, s: Double, upper: Double, p: Double): Double? {
    // Past these bounds the inner base is zero or negative, so no finite span exists. For k = 4, s
    // = 2, U = 1.0 and p = 0.75: the ratio is 0.5, 0.5^(−2) − 1 = 3, √3 ≈ 1.732, and the span is
    // about 6.93.
    if (p <= 0.5 || p >= upper) return null
    return k * (((p - 0.5) / (upper - 0.5)).pow(-s) - 1.0).pow(1.0 / s)
}

/** Whether a recorded Hold trial is valid and carries a reported answer. */
fun holdAnswered(t: TrialRecord): Boolean {
    if (!t.valid) return false
    val response = t.response.hold ?: return false
    return response.reported != null
}

/**
 * Only the exact string "different" counts as reporting a change, and any other answer is read as
 * "same".
 */
fun holdCorrect(p: HoldParams, r: HoldResponse): Boolean =
    (r.reported == "different") == p.change

/** Cowan's k = N*(H - F), read at the mode span from the answered, scored trials only. */
fun cowanK(trials: List<TrialRecord>): CowanK? {
    val scored = trials.mapNotNull { t ->
        val p = t.params.hold ?: return@mapNotNull null
        // Practice and catch trials never count toward k, even when answered.
        if (t.isPractice || p.catchTrial || !holdAnswered(t)) return@mapNotNull null
        t to p
    }
    if (scored.isEmpty()) return null

    // Mode span by answered count, tie to the longer span.
    val counts = mutableMapOf<Int, Int>()
    for ((_, p) in scored) counts[p.n] = (counts[p.n] ?: 0) + 1
    // More answered trials wins, and a tie goes to the larger n. For counts {3: 5, 4: 5, 5: 2} the
    // mode span is 4.
    val n = stableSorted(counts.entries.map { it.key to it.value }) { x, y ->
        if (x.second != y.second) x.second > y.second else x.first > y.first
    }[0].first

    val atN = scored.filter { it.second.n == n }
    val changeTrials = atN.filter { it.second.change }
    val sameTrials = atN.filter { !it.second.change }
    // H and F each need at least one trial of their own kind at the mode span. Otherwise one rate
    // would divide by zero.
    if (changeTrials.isEmpty() || sameTrials.isEmpty()) return null

    val hits = changeTrials.count { (t) -> t.response.hold?.reported == "different" }
        .toDouble() / changeTrials.size
    val falseAlarms = sameTrials.count { (t) -> t.response.hold?.reported == "different" }
        .toDouble() / sameTrials.size
    // For n = 4, H = 0.8 and F = 0.2, k = 4 × 0.6 = 2.4. k is negative when false alarms outnumber
    // hits.
    return CowanK(n, n * (hits - falseAlarms), hits, falseAlarms)
}

/** Pooled threshold estimate for Hold. */
fun pooledHold(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant = Instant.now()): PooledEstimate? =
    pooledThreshold(holdSpec, rounds, trials, settings, now)

/** Scoped threshold estimate for Hold. */
fun scopedHold(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now()): ScopedEstimate? =
    scopedThreshold(holdSpec, rounds, trials, now)

/** Round summary for a Hold round's trials. */
fun summarizeHoldRound(roundTrials: List<TrialRecord>): ThresholdRoundSummary =
    summarizeThresholdRound(holdSpec, roundTrials)

fun validateHold(input: ValidateInput): Validity =
    validateThreshold(holdSpec, input, Hold.timingReasons, 2)

// Start span for the next round: twice the pooled k, clamped to the later-start
// range; 3 when there is no finite pooled estimate.
fun nextHoldStartN(pooledK: Double?): Int =
    if (pooledK != null && pooledK.isFinite())
        /**
         * For pooledK = 2.6 the candidate is 2 × 2.6 = 5.2, which rounds to 5 and is then held
         * inside the later-start range.
         */
        max(
            Hold.Staircase.laterStartClamp.lo,
            min(Hold.Staircase.laterStartClamp.hi, jsRound(2.0 * pooledK).toInt()),
        )
    else 3

/** Accuracy by stimulus count: valid, answered, non-practice Hold trials grouped by n. */
fun holdAccuracyByN(trials: List<TrialRecord>, validRoundIds: Set<String>): List<AccuracyAtLevel> {
    val groups = linkedMapOf<Double, AccuracyAtLevel>()
    for (t in trials) {
        val p = t.params.hold ?: continue
        val response = t.response.hold ?: continue
        if (t.isPractice || t.roundId !in validRoundIds || !holdAnswered(t)) continue
        val existing = groups[p.n.toDouble()] ?: AccuracyAtLevel(p.n.toDouble(), 0, 0)
        groups[p.n.toDouble()] = existing.copy(
            k = existing.k + if (holdCorrect(p, response)) 1 else 0,
            n = existing.n + 1,
        )
    }
    // Points come out in ascending n, whatever order the trials arrived in.
    return stableSorted(groups.values.toList()) { a, b -> a.x < b.x }
}
