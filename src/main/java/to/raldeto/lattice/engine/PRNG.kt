/*
 * Turns seed strings into Rng streams and draws integers, uniform doubles and shuffles from them.
 */
package to.raldeto.lattice.engine

import kotlin.math.floor

/**
 * Xors each char code into h, then multiplies; toInt keeps the low 32 bits, so overflow wraps
 * instead of failing.
 */
fun hashString(str: String): Int {
    var h = 0x811C9DC5.toInt()
    for (i in 0 until str.length) {
        h = h xor str[i].code
        h = (h.toLong() * 0x01000193).toInt()
    }
    return h
}

fun rngFromSeed(seed: String, namespace: String = ""): Rng {
    val s = if (namespace.isNotEmpty()) "$seed:$namespace" else seed
    return Rng(hashString(s))
}

fun randInt(rng: Rng, minInclusive: Int, maxInclusive: Int): Int =
    minInclusive + floor(rng() * (maxInclusive - minInclusive + 1)).toInt()

fun randUniform(rng: Rng, min: Double, max: Double): Double =
    min + rng() * (max - min)

/**
 * Shuffles a copy from the end, swapping each slot with a random one at or below it, so the input
 * list is left as it was.
 */
fun <T> shuffled(rng: Rng, items: List<T>): List<T> {
    val a = items.toMutableList()
    for (i in a.size - 1 downTo 1) {
        val j = floor(rng() * (i + 1)).toInt()
        val tmp = a[i]; a[i] = a[j]; a[j] = tmp
    }
    return a
}
