/*
 * Total catch count plus bias and sensitivity measures, each of which may be null.
 */
package to.raldeto.lattice.engine

data class CatchIndices(val totalCatch: Int, val bias: CatchIndex?, val sensitivity: CatchIndex?)
