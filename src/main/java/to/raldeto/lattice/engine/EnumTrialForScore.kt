/*
 * Holds the flattened enumeration trial fields that scoreEnumeration reads: count, answer, age and
 * flags.
 */
package to.raldeto.lattice.engine

data class EnumTrialForScore(
    val n: Int,
    val reported: Answer<Int>,
    val roundsAgo: Int,
    val sanity: Boolean,
    val valid: Boolean
)
