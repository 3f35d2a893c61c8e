@file:OptIn(ExperimentalSerializationApi::class)

package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * A single shared instance; SyncMode keeps no state of its own.
 */
val syncMode: SyncMode = SyncMode()

/**
 * The synchronisation-tapping core: the participant taps in time to an auditory metronome and then
 * keeps tapping after the tone stops, carrying the rate.
 *
 * Everything here is a function of its arguments: no randomness, no timing reads.
 */
object Sync {

    // ============================================================================================
    // Timing.
    // ============================================================================================

    /** Inter-onset interval of the paced tones, in milliseconds (500 ms = 2 Hz = 120 BPM). */
    const val ioiMs = 500.0

    /** Tone (sound-on) length of each paced click, in milliseconds. */
    const val noteMs = 1200.0

    /** Post-fixation blank before each round's tone starts, in milliseconds. */
    const val itiMs = 800.0

    /** Centre fixation cross shown before each round begins, in milliseconds. */
    const val fixationMs = 500.0

    /** Paced clicks per paced block. */
    const val pacedClicks = 14

    /** Leading onsets excluded from scoring. */
    const val unscoredLeadIn = 2

    /** Minimum lead, in milliseconds. */
    const val minLeadMs = 5.0

    /** Taps registered for the post-tone continuation estimate (excluded from the sync mean/SD). */
    const val continuationTaps = 12

    const val continuationTimeoutIois = 16.0

    const val matchHalfWindowFrac = 0.5

    // ============================================================================================
    // Round parameters.
    // ============================================================================================

    /** Paced blocks per round. */
    const val blocksPerRound = 2

    /** Scored rounds needed. */
    const val targetRounds = 4

    const val burnInRounds = 1

    const val maxMissed = 2

    const val maxDoubles = 2

    // ============================================================================================
    // Presentation.
    // ============================================================================================

    const val background = "#202020"

    const val foreground = "#ffffff"

    const val needsAudio = true

    const val padKind = "tap"

    // ============================================================================================
    // The σ grid the pooled posterior is evaluated on.
    // ============================================================================================

    /** σ grid in milliseconds: 5.0 to 300.0 in steps of 0.5. */
    val sigmaGrid: List<Double> = (0..590).map { i -> 5.0 + i * 0.5 }

    /**
     * A simulated tapper: asynchrony scatter `sd`, mean asynchrony `nma`, per-interval `drift`,
     * Wing–Kristofferson `clockSd`/`motorSd`, and the miss/double rates.
     */
    data class Tapper(
        val sd: Double = 25.0,
        val nma: Double = -30.0,
        val drift: Double = 10.0,
        val clockSd: Double = 20.0,
        val motorSd: Double = 10.0,
        val missRate: Double = 0.0,
        val doubleRate: Double = 0.0
    )

    /** Block sizes used for practice. */
    val practice = Practice(pacedClicks = 8, continuationTaps = 6)

    data class Practice(val pacedClicks: Int, val continuationTaps: Int)

    // ============================================================================================
    // Scoring — pure: onsets + taps → per-block summary. Tolerant of missed/doubled taps.
    // ============================================================================================

    /**
     * One tapped block, summarised. `sdMs`/`meanMs` score onsets 3..N (lead-in excluded); `continuation`
     * is the post-tone estimate. `valid` is true when `reasons` is empty.
     */
    @Serializable
    data class BlockScore(
        val asynchronies: List<Double>,
        @EncodeDefault val sdMs: Double? = null,
        @EncodeDefault val meanMs: Double? = null,
        val missed: Int,
        val doubles: Int,
        val continuation: Continuation,
        val wk: WK,
        val valid: Boolean,
        val reasons: List<String>
    )

    @Serializable
    data class Continuation(
        val intervals: List<Double>,
        @EncodeDefault val driftMsPerInterval: Double? = null,
        @EncodeDefault val sdMs: Double? = null
    )

    /** Wing–Kristofferson clock/motor variance decomposition (floored at 0). */
    @Serializable
    data class WK(@EncodeDefault val clockVar: Double? = null, @EncodeDefault val motorVar: Double? = null)

    /**
     * Match each scored click to the nearest un-consumed tap within ±250 ms; an onset with none is a
     * miss, an extra tap in an onset's window is a double. Asynchrony is negative when the tap precedes
     * its click.
     */
    fun scoreBlock(clicks: List<Double>, taps: List<Double>): BlockScore {
        /**
         * Sorting makes index order equal time order, so "earlier" in the tie-break and the
         * continuation cut mean earlier in time.
         */
        val sorted = taps.sorted()
        val asynchronies = mutableListOf<Double>()
        var missed = 0
        var doubles = 0
        /**
         * Holds indices into `sorted`, so each tap is matched to at most one click and is not
         * reused as a continuation tap.
         */
        val used = HashSet<Int>()
        /**
         * Lead-in onsets are skipped entirely: they are never missed and never consume taps. With
         * 14 clicks, 12 onsets are scored. With 2 or fewer clicks nothing is scored.
         */
        for (index in unscoredLeadIn until clicks.size) {
            val stim = clicks[index]
            // The window is half-open, so a tap exactly 250 ms after the click is not matched to
            // it.
            val inWindow = sorted.withIndex().filter { !used.contains(it.index) && it.value >= stim - 250.0 && it.value < stim + 250.0 }
            if (inWindow.isEmpty()) {
                missed++
                continue
            }
            // Every extra tap in the window counts as a double, but extras stay unconsumed, so a
            // later click or the continuation can still take them.
            if (inWindow.size > 1) doubles += inWindow.size - 1
            // Nearest tap wins; on a tie the earlier one is kept.
            var nearest = inWindow[0]
            for (candidate in inWindow.drop(1)) {
                // The strict comparison keeps the earlier candidate on an equal distance.
                if (abs(nearest.value - stim) > abs(candidate.value - stim)) nearest = candidate
            }
            used.add(nearest.index)
            asynchronies.add(nearest.value - stim)
        }

        // Continuation: taps after the last paced click's window, excluding those already matched.
        val last = clicks.lastOrNull() ?: Double.NaN
        /**
         * This uses a strict `>`, so a tap exactly 250 ms after the last click is neither matched
         * nor used as a continuation tap.
         */
        val contTaps = sorted.withIndex().filter { !used.contains(it.index) && it.value > last + 250.0 }
            .map { it.value }.take(continuationTaps)
        val cont = mutableListOf<Double>()
        /**
         * Fewer than 2 continuation taps leave `cont` empty, which gives null drift, SD and WK
         * values.
         */
        for (i in 1 until contTaps.size) cont.add(contTaps[i] - contTaps[i - 1])

        val reasons = mutableListOf<String>()
        if (missed > 2) reasons.add("missed-beats")
        if (doubles > 2) reasons.add("double-taps")
        /**
         * This counts matched onsets. Of the 12 scored in a 14-click block, at least 8 must have a
         * tap.
         */
        if (asynchronies.size < 8) reasons.add("too-few-taps")

        val wkVals = wingKristofferson(cont)
        return BlockScore(
            asynchronies = asynchronies,
            sdMs = sd(asynchronies),
            meanMs = mean(asynchronies),
            missed = missed,
            doubles = doubles,
            continuation = Continuation(cont, mean(cont)?.let { it - ioiMs }, sd(cont)),
            wk = WK(wkVals.clockVar, wkVals.motorVar),
            valid = reasons.isEmpty(),
            reasons = reasons
        )
    }

    /** Wing–Kristofferson: var(ith) = clock + 2·motor, lag-1 cov = −motor → clock = var + 2cov, motor = −cov. */
    fun wingKristofferson(intervals: List<Double>): WK {
        // Needs 6 intervals, which is at least 7 continuation taps. A full 12-tap continuation
        // gives 11.
        if (intervals.size < 6) return WK(null, null)
        val mu = intervals.average()
        val variance = intervals.sumOf { (it - mu) * (it - mu) } / (intervals.size - 1)
        var sumCross = 0.0
        for (i in 1 until intervals.size) sumCross += (intervals[i] - mu) * (intervals[i - 1] - mu)
        // The lag-1 sum has only n−1 products but shares the variance's n−1 divisor.
        val lag1 = sumCross / (intervals.size - 1)
        // A positive lag-1 covariance gives a motor variance of 0 rather than a negative one.
        val motorVar = max(0.0, -lag1)
        val clockVar = max(0.0, variance - 2.0 * motorVar)
        return WK(clockVar, motorVar)
    }

    // ============================================================================================
    // Pooled posterior over σ on a grid: log-likelihood (−ν ln σ − S/2σ²) plus a −ln σ log-prior,
    // where S is the weighted sum of squared deviations about the weighted mean.
    // ============================================================================================

    /** A value `a` contributing to the pooled estimate, with its weight. */
    data class Sample(val a: Double, val weight: Double)

    /**
     * The posterior over σ: `median`, `mean`, the 80 % and 95 % intervals, the total sample weight
     * `effectiveN`, and the normalised grid probabilities `p`.
     */
    @Serializable
    data class SigmaPosterior(
        val median: Double,
        val mean: Double,
        val ci80: List<Double>,
        val ci95: List<Double>,
        val effectiveN: Double,
        val p: List<Double>
    )

    /**
     * Return the posterior over σ for the pooled samples, or null when there are fewer than 4 samples.
     * `df` defaults to the total weight minus one.
     */
    fun sigmaPosterior(
        samples: List<Sample>,
        grid: List<Double> = sigmaGrid,
        df: Double? = null
    ): SigmaPosterior? {
        /**
         * The cut-off counts samples, not weight, so four tiny-weight samples still pass.
         */
        if (samples.size < 4) return null
        val w = samples.sumOf { it.weight }
        val offset = samples.sumOf { it.weight * it.a } / w
        val s = samples.sumOf { it.weight * ((it.a - offset) * (it.a - offset)) }
        /**
         * With 10 unit-weight samples ν is 9. The −ln σ prior term below makes the σ exponent
         * −(ν+1).
         */
        val nu = df ?: (w - 1.0)
        // Normalise in the log-domain with a max-shift so exp never overflows, however small σ gets.
        val logPost = grid.map { -nu * log(it) - s / (2.0 * it * it) - log(it) }
        /**
         * After the shift the largest term is exp(0) = 1, so `z` is at least 1 for finite
         * log-values.
         */
        val m = logPost.maxOrNull() ?: Double.NEGATIVE_INFINITY
        val un = logPost.map { exp(it - m) }.toMutableList()
        val z = un.sum()
        for (i in un.indices) un[i] = un[i] / z
        /**
         * Returns the first grid point whose cumulative mass reaches `p`, so quantiles snap to the
         * 0.5 ms grid.
         */
        fun q(p: Double): Double {
            var c = 0.0
            for (i in un.indices) {
                c += un[i]
                if (c >= p) return grid[i]
            }
            // Reached only if rounding leaves the cumulative sum just short of `p`.
            return grid[grid.size - 1]
        }
        val mean = un.indices.sumOf { un[it] * grid[it] }
        /**
         * `effectiveN` reports the total weight, not the sample count.
         */
        return SigmaPosterior(q(0.5), mean, listOf(q(0.1), q(0.9)), listOf(q(0.025), q(0.975)), w, un)
    }

    data class WeightedBlock(val s: BlockScore, val w: Double)

    data class Pool(
        val posterior: SigmaPosterior?,
        val meanAsync: Double?,
        val drift: Double?,
        val wkClockSd: Double?,
        val wkMotorSd: Double?,
        val blocks: Int,
        val sdPoint: Double?
    )

    /** The tap-enabled window of a block, in milliseconds. */
    data class TapWindow(val enableAt: Double, val endAt: Double, val continuationFrom: Double)

    // ============================================================================================
    // Small statistics.
    // ============================================================================================

    private fun mean(a: List<Double>): Double? = if (a.isEmpty()) null else a.sum() / a.size

    private fun sd(a: List<Double>): Double? {
        val m = mean(a) ?: return null
        if (a.size < 2) return null
        return sqrt(a.sumOf { (it - m) * (it - m) } / (a.size - 1))
    }
}
