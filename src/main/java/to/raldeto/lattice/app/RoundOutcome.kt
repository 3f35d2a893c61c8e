package to.raldeto.lattice.app

/** Outcome of one round. */
data class RoundOutcome(val roundId: String?, val practiceValid: Boolean, val refused: String?)
