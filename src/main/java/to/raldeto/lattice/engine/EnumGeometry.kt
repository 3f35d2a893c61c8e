/*
 * Value type pairing a pixel region size with a diameter.
 */
package to.raldeto.lattice.engine

data class EnumGeometry(val region: PxSize, val diameter: Double)
