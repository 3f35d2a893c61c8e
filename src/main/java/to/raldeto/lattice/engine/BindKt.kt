@file:JvmName("BindKt")

package to.raldeto.lattice.engine

/** Shared instance of the binding mode. */
val bindMode: BindMode = BindMode()
