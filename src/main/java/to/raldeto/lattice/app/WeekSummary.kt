package to.raldeto.lattice.app

/** One week of play: which days were played, their labels, the active days and the counted rounds. */
data class WeekSummary(val played: List<Boolean>, val labels: List<String>, val activeDays: Int, val countedRounds: Int)
