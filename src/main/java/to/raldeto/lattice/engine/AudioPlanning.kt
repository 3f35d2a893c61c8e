package to.raldeto.lattice.engine

/**
 * Slot planners for the audio tasks. Every draw comes from the seeded [Rng].
 */

/** Up to [n] distinct slots drawn from randInt(1, total - 1), no two adjacent; rejection-sampled, at most 1000 draws. */
internal fun audioPickSlots(rng: Rng, total: Int, n: Int): Set<Int> {
    val picked = mutableSetOf<Int>()
    var tries = 0
    // The loop stops after 1000 draws, so it can return fewer than n slots when the range cannot
    // hold n non-adjacent picks.
    while (picked.size < n && tries++ < 1000) {
        val cand = randInt(rng, 1, total - 1)
        if (cand !in picked && cand - 1 !in picked && cand + 1 !in picked) picked.add(cand)
    }
    return picked
}

/** n / 2 (rounded down) `true` values, the rest `false`, shuffled. */
internal fun audioBalancedBools(n: Int, rng: Rng): List<Boolean> =
    shuffled(rng, List(n) { it < n / 2 })
