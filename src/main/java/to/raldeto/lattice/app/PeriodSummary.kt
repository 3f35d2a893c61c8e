/*
 * Pairs a week's day summary with its measure rows.
 */
package to.raldeto.lattice.app

data class PeriodSummary(
  val days: WeekSummary,
  val measures: List<MeasureRow>,
)
