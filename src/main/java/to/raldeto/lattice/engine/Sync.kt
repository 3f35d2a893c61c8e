package to.raldeto.lattice.engine

/**
 * A single shared instance; SyncMode keeps no state of its own.
 */
val syncMode: SyncMode = SyncMode()
