package to.raldeto.lattice.engine

/** Timing-order mode. */
val orderMode: EngineMode = OrderEngineMode()
