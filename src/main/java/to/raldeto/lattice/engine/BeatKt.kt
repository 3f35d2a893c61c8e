@file:JvmName("BeatKt")

package to.raldeto.lattice.engine

/** The Beat engine-mode instance. */
val beatMode: EngineMode = BeatEngineMode()
