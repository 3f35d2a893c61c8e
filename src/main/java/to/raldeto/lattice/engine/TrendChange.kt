package to.raldeto.lattice.engine

/**
 * The step from one session's estimate to the next.
 */
sealed interface TrendChange {
  /** The estimate held. */
  data object Steady : TrendChange

  /** Not enough sessions: there is no step to report. */
  data object NotEnough : TrendChange

  /** The estimate moved. [better] tells the direction; it may be null. */
  data class Moved(val better: Boolean?) : TrendChange
}
