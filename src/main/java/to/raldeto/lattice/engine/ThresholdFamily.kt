package to.raldeto.lattice.engine

import kotlin.math.max
import kotlin.math.min

/** Fits the posterior and joint posterior and derives a quantity with [level].
 *  Null on empty obs. */
fun fitDerived(
    obs: List<Observation>,
    cfg: PsychometricConfig,
    level: (Double, Double, Double) -> Double?,
): DerivedFit? {
    if (obs.isEmpty()) return null
    // The joint posterior is shared by the fit and the derived quantity.
    val posterior = computeJointPosterior(obs, cfg)
    return DerivedFit(
        computePosterior(obs, cfg),
        posterior,
        derivedQuantity(posterior, cfg, level),
    )
}

/** Level function for [fitDerived] reporting the level at [ThresholdFamilyConfig.reportAt]. */
fun logisticLevel(cfg: ThresholdFamilyConfig): (Double, Double, Double) -> Double? = { threshold, slope, lapse ->
    levelAtProbabilityFor(
        threshold,
        slope,
        lapse,
        cfg.posterior.lower,
        cfg.posterior.direction,
        cfg.reportAt,
    )
}

/** The validity gate over this round's check results and the checks of
 *  previously passed rounds.
 *
 *  "check-acute": at least two check trials this round, all missed. When it
 *  fires, the accuracy test is skipped.
 *
 *  "check": the last [checkWindow] history checks plus this round's checks
 *  (at least six in total) have an accuracy below [minCheckAccuracy]. */
fun thresholdGate(
    roundChecks: List<Boolean?>,
    historyChecksFromPassedRounds: List<Boolean>,
    checkWindow: Int,
    minCheckAccuracy: Double,
): Validity {
    val checks = roundChecks.filterNotNull()
    val flags = mutableListOf<String>()
    if (checks.size >= 2 && checks.all { !it }) flags.add("check-acute")
    // This round's checks join the window only when check-acute did not fire.
    val window = historyChecksFromPassedRounds.takeLast(checkWindow) +
        (if (flags.isNotEmpty()) emptyList() else checks)
    // Fewer than six results never flag. For example, 4 of 6 correct is 0.667, which is flagged
    // when the minimum is 0.8.
    if (flags.isEmpty() && window.size >= 6) {
        val acc = window.count { it }.toDouble() / window.size
        if (acc < minCheckAccuracy) flags.add("check")
    }
    return Validity(flags)
}

/** Next stair index and correct-streak after one trial; the index stays within the grid. */
fun nextIndexAfter(
    index: Int,
    correct: Boolean,
    consecutiveCorrect: Int,
    downRule: Int,
    gridLen: Int,
    harderIsHigher: Boolean,
): StairStep {
    // step points toward harder. Any miss moves one step back and resets the streak.
    val step = if (harderIsHigher) 1 else -1
    return if (correct) {
        val streak = consecutiveCorrect + 1
        if (streak >= downRule) {
            // downRule correct answers in a row move one step harder, clamped to the grid, and
            // reset the streak.
            StairStep(max(0, min(gridLen - 1, index + step)), 0)
        } else StairStep(index, streak)
    } else StairStep(max(0, min(gridLen - 1, index - step)), 0)
}
