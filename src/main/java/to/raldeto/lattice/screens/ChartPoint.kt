/*
 * Plain holder for one chart point's id, label, median, lo and hi.
 */
package to.raldeto.lattice.screens

internal class ChartPoint(val id: Int, val label: String, val median: Double, val lo: Double, val hi: Double)
