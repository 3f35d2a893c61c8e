package to.raldeto.lattice.engine

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Rounds with jsRound, then clamps into lo..hi; if lo exceeds hi, lo wins.
 */
fun clampInt(v: Double, lo: Int, hi: Int): Int = max(lo, min(hi, jsRound(v).toInt()))

/**
 * Only a strictly smaller distance replaces best, so ties keep the earlier index; an empty grid
 * yields 0.
 */
fun indexNearest(grid: List<Double>, value: Double): Int {
    var best = 0; var bd = Double.POSITIVE_INFINITY
    grid.forEachIndexed { i, d -> val dd = abs(d - value); if (dd < bd) { bd = dd; best = i } }
    return best
}

// Detection grid: Δ = k·frameMs for integer k≥1, rounded to two decimals, so detection stays
// frame-relative. Steps run while k·frameMs ≤ maxMs + 0.5; values below minMs are skipped.
fun buildDeltaGrid(frameMs: Double, minMs: Double = 25.0, maxMs: Double = 233.0): List<Double> {
    val out = mutableListOf<Double>()
    var k = 1.0
    // Example: frameMs 20 gives 40, 60 … 220; 20 falls below minMs and 240 passes the limit.
    while (k * frameMs <= maxMs + 0.5) {
        val d = toFixed(k * frameMs, 2)
        if (d >= minMs) out += d
        k += 1.0
    }
    return out
}
