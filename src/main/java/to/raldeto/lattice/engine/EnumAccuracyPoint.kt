/*
 * Plain data holder with three integer fields, compared by value.
 */
package to.raldeto.lattice.engine

data class EnumAccuracyPoint(val x: Int, val k: Int, val n: Int)
