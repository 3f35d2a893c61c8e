/*
 * Sets up the mask posterior grids and holds standalone scoring, frame-grid and gate helpers.
 * scoreMask turns valid, answered trials into recency-weighted observations, fits the posterior
 * and derives the 75% level with its 80% interval, while check trials also feed the no-mask
 * accuracy.
 */
package to.raldeto.lattice.engine

val osmPosterior = PsychometricConfig(
    thresholdGrid = gridRange(0.0, 500.0, 2.0),
    slopeGrid = listOf(10.0, 20.0, 35.0, 50.0, 80.0, 120.0),
    upperGrid = listOf(0.85, 0.92, 0.97),
    lower = 0.25,
    direction = Direction.DECREASING,
)

fun scoreMask(trials: List<OsmTrialForScore>, decay: Double = 0.9): OsmScore {
    val obs = mutableListOf<Observation>()
    var checkAnswered = 0
    var checkCorrect = 0
    for (t in trials) {
        val correct = t.correct
        if (!t.valid || correct == null) continue
        // Each observation is weighted by recencyWeight of its roundsAgo and the decay.
        obs.add(Observation(t.trailMs, correct, recencyWeight(t.roundsAgo, decay)))
        if (t.isCheck) {
            checkAnswered += 1
            if (correct) checkCorrect += 1
        }
    }
    val posterior = computePosterior(obs, osmPosterior)
    // With no usable observations there is no interval, so level75 and ci80 are null.
    val ci = if (obs.isEmpty()) null else derivedQuantity(
        computeJointPosterior(obs, osmPosterior), osmPosterior
    ) { ps, xs, peak ->
        levelAtProbabilityFor(ps, xs, peak, osmPosterior.lower, Direction.DECREASING, 0.75)
    }
    return OsmScore(
        level75 = ci?.median,
        ci80 = ci?.ci80,
        thetaMedian = posterior.median,
        nObs = posterior.nObs,
        effectiveN = posterior.effectiveN,
        noMaskAccuracy = if (checkAnswered > 0) checkCorrect.toDouble() / checkAnswered else null,
    )
}

/**
 * Targets are snapped to whole frames and rounded to 3 decimals, and distinct drops targets that
 * land on the same frame count, so the grid can be shorter than Mask.trailTargetsMs.
 */
fun buildTrailGrid(frameMs: Double): List<Double> =
    Mask.trailTargetsMs.map { jsRound(it / frameMs) * frameMs }
        .map { toFixed(it, 3) }
        .distinct()

fun maskGate(roundChecks: List<Boolean?>, historyChecksFromPassedRounds: List<Boolean>, window: Int = 6) =
    thresholdGate(roundChecks, historyChecksFromPassedRounds, window, 0.6)
