/*
 * Pairs a simulated round with the enumeration controller that drives it.
 */
package to.raldeto.lattice.engine

data class EnumSimRound(
    val round: SimRound,
    val controller: EnumRoundController
)
