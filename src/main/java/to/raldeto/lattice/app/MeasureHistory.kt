package to.raldeto.lattice.app

import to.raldeto.lattice.engine.Comparison
import to.raldeto.lattice.engine.SessionPoint
import to.raldeto.lattice.engine.TLabel

/** A measure's history: session series + T labels + a comparison. */
class MeasureHistory(
  val series: List<SessionPoint>,
  val labels: List<TLabel>,
  val comparison: Comparison?,
)
