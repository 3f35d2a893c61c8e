package to.raldeto.lattice.engine

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor

/**
 * Halves round toward positive infinity: 2.5 → 3, -2.5 → -2.
 */
fun jsRound(x: Double): Double = floor(x + 0.5)

fun toFixed(x: Double, digits: Int): Double {
    // Infinities and NaN pass through unchanged.
    if (!(abs(x) <= Double.MAX_VALUE)) return x
    // BigDecimal(x) keeps the exact binary value, so 1.005 to 2 digits gives 1.0.
    val s = BigDecimal(x).setScale(digits, RoundingMode.HALF_UP).toString()
    val v = s.toDouble()
    if (v == 0.0 && x < 0) return -0.0
    return v
}

/** Values from `start` to `end` in `step` increments, each rounded to 6 decimals. */
fun gridRange(start: Double, end: Double, step: Double): List<Double> {
    // Rounding absorbs float error: 0.3 / 0.1 is 2.9999999999999996, yet 4 points result.
    val n = jsRound((end - start) / step).toInt()
    return (0..maxOf(0, n)).map { k -> toFixed(start + k * step, 6) }
}

fun framesFor(ms: Double, frameMs: Double): Int = maxOf(1, jsRound(ms / frameMs).toInt())

/**
 * Sorts by a strict less-than test; items neither less than the other compare equal and keep
 * their input order, since `sortedWith` is stable.
 */
fun <T> stableSorted(items: List<T>, less: (T, T) -> Boolean): List<T> = items.sortedWith { a, b ->
    when {
        less(a, b) -> -1
        less(b, a) -> 1
        else -> 0
    }
}
