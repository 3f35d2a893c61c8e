package to.raldeto.lattice.trial

import kotlin.random.Random

/**
 * Demo answer source shared across trial runners. When enabled, produces an automatic response
 * some time after the moment the response was enabled.
 *
 * [hint], when set, overrides the random choice for ONE trial: answer with a specific value
 * (with the hint's chance) and, if given, at a specific moment. Consumed exactly once (see [next]).
 */
object DemoPlayer {
    var enabled = false

    /** Explicit answer to issue for the NEXT trial, optionally at a specific moment — consumed once by [next]. */
    var hint: Hint? = null

    /**
     * What to answer, or null when disabled or when there is no non-empty [accept] list to answer
     * from. [hint], when non-null, is consumed here and its value is used with probability
     * [Hint.chance]; otherwise a random entry of [accept] is chosen.
     *
     * [enableAtMs] is the moment the response was enabled; without a hinted time the answer
     * lands a uniform-random 600–1000ms later.
     */
    fun next(enableAtMs: Double, accept: List<String>?): Answer? {
        if (!enabled) return null

        val available = accept ?: return null
        if (available.isEmpty()) return null

        // The hint is cleared before its chance roll, so it is spent even when the roll loses. The
        // early returns above leave it pending.
        val h = hint
        hint = null

        val value = if (h != null && Random.nextDouble() < h.chance) h.value else available.random()
        // A hinted time is absolute, not an offset from enableAtMs, and applies even when the
        // random value won. Otherwise, enableAtMs 2000 lands in [2600, 3000).
        val atMs = h?.atMs ?: (enableAtMs + Random.nextDouble(600.0, 1000.0))
        return Answer(value, atMs)
    }

    data class Hint(val value: String, val chance: Double = 1.0, val atMs: Double? = null)
    data class Answer(val value: String, val atMs: Double)
}
