package to.raldeto.lattice.engine

/** Mutable state of a simulation: pooled estimate, rounds and trials so far. */
class SimState {
    /**
     * Starts null, with no rounds or trials, until a run fills them.
     */
    var pooled: PooledEstimate? = null
    var rounds: List<RoundRecord> = emptyList()
    var trials: List<TrialRecord> = emptyList()
}
