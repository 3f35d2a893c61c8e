package to.raldeto.lattice.engine

/** A pooled estimate together with its scoped marginal. */
data class ScopedEstimate(val pooled: PooledEstimate, val marginal: ScopedMarginal)
