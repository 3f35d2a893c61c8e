package to.raldeto.lattice.engine

data class ProgressSummary(val days: List<ActivityDay>, val trends: List<MeasureTrend>) {
    /**
     * A day is active if any round was played, counted or not, so a day of only practice rounds
     * counts.
     */
    val activeDays: Int get() = days.count { it.played > 0 }
    val countedRounds: Int get() = days.sumOf { it.counted }
    val playedRounds: Int get() = days.sumOf { it.played }

    // The measure to feature: the first listed trend that has a latest point.
    val featured: ModeId? get() = trends.firstOrNull { it.latest != null }?.mode
}
