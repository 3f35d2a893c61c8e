package to.raldeto.lattice.engine

/** A round's id, its date and its best value. */
data class BestRound(val roundId: String, val date: String, val value: Double)
