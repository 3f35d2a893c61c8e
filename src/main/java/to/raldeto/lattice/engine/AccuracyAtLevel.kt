/*
 * Immutable value holding one Double and two Int fields, compared by value.
 */
package to.raldeto.lattice.engine

data class AccuracyAtLevel(val x: Double, val k: Int, val n: Int)
