/*
 * Scores inspect rounds by fitting a psychometric curve of correct side reports against exposure
 * in milliseconds. inspectSpec holds the posterior grid, the 80% threshold level, the histogram
 * and the point extraction. The pooled, scoped, summary and validation functions each pass it to
 * the shared threshold routines. Only answered trials become points, and each point carries its
 * catch flag.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/**
 * Thresholds are searched over a 5 to 300 ms range in 1 ms steps, and the lower bound of 0.5 is
 * the chance rate for a two-side choice.
 */
val inspectPosterior = PsychometricConfig(
    thresholdGrid = gridRange(5.0, 300.0, 1.0),
    slopeGrid = Inspect.Posterior.slopes,
    upperGrid = Inspect.Posterior.uppers,
    lower = 0.5,
    direction = Direction.INCREASING,
)

/** Scoring spec; the threshold is the exposure at 80% correct. */
val inspectSpec: ThresholdSpec = ThresholdSpec(
    mode = ModeId.INSPECT,
    cfg = inspectPosterior,
    level = { pd, level, tau -> levelAtProbabilityFor(pd, level, tau, 0.5, Direction.INCREASING, 0.8) },
    hist = HistSpec(0.0, 400.0, 1.0),
    point = extract@{ t ->
        val p = t.params.inspect ?: return@extract null
        val r = t.response.inspect ?: return@extract null
        if (!inspectAnswered(t)) return@extract null
        ThresholdPoint(p.exposureMs, inspectCorrect(p, r), p.catchTrial)
    },
)

/** A trial counts as answered only when it is valid and a side was reported. */
fun inspectAnswered(t: TrialRecord): Boolean =
    t.valid && t.response.inspect?.reported != null

/**
 * Only the reported side is compared, so exposure plays no part in correctness.
 */
fun inspectCorrect(p: InspectParams, r: InspectResponse): Boolean = r.reported == p.longer

/** Pooled exposure threshold. */
fun pooledInspect(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? = pooledThreshold(inspectSpec, rounds, trials, settings, now)

/** Scoped threshold estimate. */
fun scopedInspect(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    now: Instant = Instant.now(),
): ScopedEstimate? = scopedThreshold(inspectSpec, rounds, trials, now)

/** Summary of one inspect round. */
fun summarizeInspectRound(roundTrials: List<TrialRecord>): ThresholdRoundSummary =
    summarizeThresholdRound(inspectSpec, roundTrials)

fun validateInspect(input: ValidateInput): Validity =
    validateThreshold(inspectSpec, input, Inspect.timingReasons, 2)

/** Accuracy versus exposure over answered, non-practice trials of valid rounds. */
fun inspectAccuracyByExposure(trials: List<TrialRecord>, validRoundIds: Set<String>): List<AccuracyAtLevel> {
    val byX = mutableMapOf<Double, AccuracyAtLevel>()
    for (t in trials) {
        val p = t.params.inspect ?: continue
        val r = t.response.inspect ?: continue
        if (t.isPractice || t.roundId !in validRoundIds || !inspectAnswered(t)) continue
        // Exposures are rounded to whole milliseconds, so 33.333 and 33.334 ms fall into one
        // bucket at 33.
        val x = jsRound(p.exposureMs)
        val acc = byX.getOrPut(x) { AccuracyAtLevel(x, 0, 0) }
        byX[x] = acc.copy(k = acc.k + (if (inspectCorrect(p, r)) 1 else 0), n = acc.n + 1)
    }
    // Buckets are returned in ascending order of exposure.
    return stableSorted(byX.values.toList()) { a, b -> a.x < b.x }
}
