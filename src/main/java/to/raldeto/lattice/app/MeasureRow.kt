/*
 * One measure's display row, with an optional best value and series.
 */
package to.raldeto.lattice.app

data class MeasureRow(
  val testId: String,
  val name: String,
  val measure: String,
  val value: String?,
  val line: String,
  val rounds: Int,
  val control: Boolean,
  val best: String? = null,
  val series: List<Double> = emptyList(),
)
