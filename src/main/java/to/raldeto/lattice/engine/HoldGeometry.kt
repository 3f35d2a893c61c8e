/*
 * Pairs the pixel region squares are placed in with their side.
 */
package to.raldeto.lattice.engine

data class HoldGeometry(val region: PxSize, val side: Double)
