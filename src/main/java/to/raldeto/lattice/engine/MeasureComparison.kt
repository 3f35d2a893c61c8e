package to.raldeto.lattice.engine

/** Two [PooledEstimate]s for the same mode: the baseline and the current one. */
class MeasureComparison(
    val mode: ModeId,
    val baseline: PooledEstimate,
    val now: PooledEstimate,
)
