package to.raldeto.lattice.engine

/** One session's estimate, labeled by when it was taken. */
data class TrendPoint(val date: String, val estimate: PooledEstimate)
