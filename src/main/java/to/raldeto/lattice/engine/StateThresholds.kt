/*
 * Immutable pair of threshold values: srtShift and srtStable.
 */
package to.raldeto.lattice.engine

data class StateThresholds(val srtShift: Double, val srtStable: Double)
