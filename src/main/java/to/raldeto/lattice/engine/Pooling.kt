package to.raldeto.lattice.engine

import kotlin.math.pow

/**
 * Poolable rounds: valid, non-practice rounds, most recent first.
 */
fun <T: RoundRef> poolableRounds(rounds: List<T>): List<T> =
    stableSorted(rounds.filter { it.valid && !it.isPractice }) { a, b -> a.startedAt > b.startedAt }

const val minPoolWeight = 0.01

/**
 * Exponential decay weights by rounds-ago (most recent = 0). Drops rounds whose weight falls below
 * [minWeight].
 */
fun <T: RoundRef> roundWeights(
    rounds: List<T>,
    decay: Double,
    minWeight: Double = minPoolWeight,
): LinkedHashMap<String, Double> {
    val weights = linkedMapOf<String, Double>()
    poolableRounds(rounds).forEachIndexed { index, ref ->
        val w = if (decay >= 1.0) 1.0 else decay.pow(index)
        // With decay 0.5 and the 0.01 floor, indices 0–6 are kept (0.5^6 ≈ 0.0156); index 7 onward
        // is dropped.
        if (w >= minWeight) weights[ref.id] = w
    }
    return weights
}

/**
 * Burn-in position for the round about to run, given the PRIOR session rounds. Burn-in = the
 * first `burnInRounds` valid, non-practice rounds.
 */
fun <T: RoundRef> burnInPosition(priorRounds: List<T>, burnInRounds: Int): BurnInPosition {
    val priorValid = priorRounds.count { it.valid && !it.isPractice }
    // Position is 1-based: with burnInRounds 3 and two prior valid rounds, the next round is
    // position 3, still in burn-in.
    return BurnInPosition(priorValid < burnInRounds, priorValid + 1)
}
