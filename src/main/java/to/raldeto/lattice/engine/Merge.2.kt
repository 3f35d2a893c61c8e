package to.raldeto.lattice.engine

/**
 * One shared instance suffices, since MergeEngineMode keeps no state.
 */
val mergeMode: EngineMode = MergeEngineMode()
