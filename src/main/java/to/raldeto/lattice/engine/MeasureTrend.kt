package to.raldeto.lattice.engine

/**
 * A mode's trend: its points, the first (`start`) and most recent (`latest`) point, the number of
 * counted rounds, the change and the best round.
 */
data class MeasureTrend(
    val mode: ModeId,
    val points: List<TrendPoint>,
    val start: TrendPoint?,
    val latest: TrendPoint?,
    val countedRounds: Int,
    val change: TrendChange,
    val best: BestRound?,
)
