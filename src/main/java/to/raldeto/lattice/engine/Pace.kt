package to.raldeto.lattice.engine

/**
 * This is one shared instance, and PaceEngineMode has no fields of its own.
 */
val paceMode: EngineMode = PaceEngineMode()
