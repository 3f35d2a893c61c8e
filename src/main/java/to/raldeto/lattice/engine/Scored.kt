package to.raldeto.lattice.engine

/** A scored round: its summary and the pooled estimate, if any. */
data class Scored(
    val summary: RoundSummary,
    val pooled: PooledEstimate?,
)
