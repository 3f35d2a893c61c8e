/*
 * Thrown when no item would follow T2; two errors are equal when seed and lag match, whatever
 * their stack traces.
 */
package to.raldeto.lattice.engine

class BlinkStreamError(
    val seed: String,
    val lag: Int
) : Exception("no item would follow T2 (seed $seed, lag $lag)") {
    override fun equals(other: Any?): Boolean =
        other is BlinkStreamError && other.seed == seed && other.lag == lag

    override fun hashCode(): Int = seed.hashCode() * 31 + lag
}
