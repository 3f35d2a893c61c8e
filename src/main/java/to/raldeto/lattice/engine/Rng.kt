package to.raldeto.lattice.engine

/*
 * Deterministic PRNG (mulberry32). A fresh Rng is seeded from the low 32 bits
 * of a 64-bit seed; `next()` yields a double in [0, 1).
 */
class Rng(private var state: Int) {
    constructor(seed: Long) : this(seed.toInt())

    operator fun invoke(): Double = next()

    fun next(): Double {
        state += 0x6D2B79F5
        var t = state xor (state ushr 15)
        t *= state or 1
        // Infix xor binds looser than + in Kotlin, so this reads t xor (t + ...).
        t = t xor t + (t xor (t ushr 7)) * (t or 61)
        // The unsigned 32-bit value divided by 2^32 is at most (2^32 - 1) / 2^32, so the result
        // stays below 1.
        return (t xor (t ushr 14)).toUInt().toDouble() / 4_294_967_296.0
    }
}
