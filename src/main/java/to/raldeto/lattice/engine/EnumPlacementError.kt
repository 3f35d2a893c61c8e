/*
 * Failure to place n dots for a given seed.
 */
package to.raldeto.lattice.engine

class EnumPlacementError(val n: Int, val seed: String) : Exception("could not place $n dots for seed $seed") {
  override fun equals(other: Any?): Boolean =
    other is EnumPlacementError && other.n == n && other.seed == seed

  /**
   * Hashes only n and seed, matching equals.
   */
  override fun hashCode(): Int = n * 31 + seed.hashCode()
}
