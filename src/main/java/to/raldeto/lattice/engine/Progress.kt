package to.raldeto.lattice.engine

import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Progress trend derivation for the Progress screen.

// ─── Calendar days ─────────────────────────────────────────────

private fun parseDay(s: String): LocalDate? {
    // Empty pieces are dropped before parsing, so "2024--03-05" parses the same as "2024-03-05".
    val parts = s.split("-").filter { it.isNotEmpty() }
    val ints = parts.mapNotNull { it.toIntOrNull() }
    if (ints.size != 3) return null
    // Years outside ±999,999 are rejected
    if (ints[0] !in -999_999..999_999) return null
    // Month and day overflow roll forward instead of failing: "2024-02-30" becomes 2024-03-01 and
    // "2023-13-05" becomes 2024-01-05.
    return LocalDate.of(ints[0], 1, 1).plusMonths(ints[1] - 1L).plusDays(ints[2] - 1L)
}

/**
 * Zero-padding keeps four-digit-year strings in calendar order under plain string comparison,
 * which measureTrend relies on.
 */
private fun formatDay(d: LocalDate): String =
    "${d.year.toString().padStart(4, '0')}-${d.monthValue.toString().padStart(2, '0')}-${d.dayOfMonth.toString().padStart(2, '0')}"

// `count` day strings ending at `endingAt`, oldest first.
fun dayStrings(endingAt: String, count: Int): List<String> {
    val end = parseDay(endingAt) ?: return emptyList()
    if (count <= 0) return emptyList()
    // Example: ending "2024-03-02" with count 3 gives 2024-02-29, 2024-03-01, 2024-03-02. Output
    // is always the padded form, even if endingAt was not.
    return (0 until count).reversed().map { formatDay(end.minusDays(it.toLong())) }
}

// Whole days between two day strings; null if either is malformed.
fun daysBetween(a: String, b: String): Int? {
    val da = parseDay(a) ?: return null
    val db = parseDay(b) ?: return null
    // Positive when b is after a, e.g. "2024-02-28" to "2024-03-01" is 2.
    return ChronoUnit.DAYS.between(da, db).toInt()
}

// ─── Activity ──────────────────────────────────────────────────

// Counted = valid rounds that are neither practice nor a variant attempt.
private fun isCounted(r: RoundRecord): Boolean =
    r.valid && !r.isPractice && r.variant == null

private fun dateOfSessions(sessions: List<SessionRecord>): Map<String, String> = buildMap {
    for (s in sessions) {
        // On a duplicate session id the first record's date wins.
        if (!containsKey(s.id)) put(s.id, s.date)
    }
}

fun activityDays(
    sessions: List<SessionRecord>,
    rounds: List<RoundRecord>,
    endingAt: String,
    days: Int,
): List<ActivityDay> {
    val sessionDate = dateOfSessions(sessions)
    val counted = HashMap<String, Int>()
    val played = HashMap<String, Int>()
    for (r in rounds) {
        // Rounds whose session is unknown are left out of both counts.
        val day = sessionDate[r.sessionId] ?: continue
        // Played counts every round, including invalid, practice and variant ones; counted is a
        // subset of it.
        played[day] = (played[day] ?: 0) + 1
        if (isCounted(r)) counted[day] = (counted[day] ?: 0) + 1
    }
    // Days outside the window are tallied but never emitted. An empty window (days <= 0 or
    // malformed endingAt) yields an empty list.
    return dayStrings(endingAt, days).map { day ->
        ActivityDay(day, counted[day] ?: 0, played[day] ?: 0)
    }
}

// ─── Trend line ────────────────────────────────────────────────

// The single headline value of a round that reports a point measure;
// interval-only / binary results are not trend-able here (null).
fun roundValue(r: RoundRecord): Double? {
    val summary = r.summary ?: return null
    return when (summary) {
        is SifiRoundSummary -> summary.roundThetaMedian
        is EnumRoundSummary -> summary.roundSpanMedian
        is TwoEventRoundSummary -> summary.roundThetaMedian
        is SyncRoundSummary -> summary.asyncSdMs
        is ThresholdRoundSummary -> summary.roundMedian
        is SrtRoundSummary, is BlinkRoundSummary, is BindRoundSummary -> null
    }
}

// Needs at least two valid rounds; Blink and Bind estimates only once settled.
fun isShowable(e: PooledEstimate, mode: ModeId): Boolean {
    if (e.validRounds < 2) return false
    if (mode == ModeId.BLINK || mode == ModeId.BIND) return e.extras["settled"] == 1.0
    return true
}

fun measureTrend(
    mode: ModeId,
    sessions: List<SessionRecord>,
    rounds: List<RoundRecord>,
    endingAt: String,
    days: Int,
    weakIllusion: Boolean = false,
): MeasureTrend {
    val window = dayStrings(endingAt, days).toSet()
    // With an empty window, firstDay falls back to endingAt. Only earlier sessions can then become
    // the baseline, and the change is NotEnough.
    val firstDay = dayStrings(endingAt, days).firstOrNull() ?: endingAt
    // Stable sort: sessions with equal start times keep their input order.
    val asc = stableSorted(sessions) { a, b -> a.startedAt < b.startedAt }

    // ── Utility line: pooled estimates at session end, oldest first.
    val utility = ArrayList<TrendPoint>()
    var beforeWindow: TrendPoint? = null
    for (s in asc) {
        val e = s.pooledAtEnd[mode.rawValue] ?: continue
        if (!isShowable(e, mode)) continue
        if (s.date in window) {
            utility.add(TrendPoint(s.date, e))
        } else if (s.date < firstDay) {
            beforeWindow = TrendPoint(s.date, e)   // ascending, so the last is the most recent prior
        }
    }

    // ── Counted rounds of this mode whose play day is in-window.
    val sessionDate = dateOfSessions(sessions)
    val windowRounds = rounds.filter {
        it.mode == mode && isCounted(it) && sessionDate[it.sessionId]?.let { d -> d in window } == true
    }

    // ── Direction-aware change over the window.
    val base = beforeWindow ?: utility.firstOrNull()
    val current = utility.lastOrNull()
    val direction = preferredDirection(mode)
    // Example: base 80% interval [10, 20] against current [18, 30] overlaps and is Steady. Current
    // [21, 30] counts as Moved.
    val change: TrendChange = when {
        base == null || current == null || current == base -> TrendChange.NotEnough
        // Overlapping 80% intervals → no established change.
        !(current.estimate.ci80[1] < base.estimate.ci80[0] ||
            current.estimate.ci80[0] > base.estimate.ci80[1]) -> TrendChange.Steady
        // Moved(true) means the median went the preferred way, and equal medians give false. Modes
        // without a preferred direction get Moved(null).
        direction != null -> TrendChange.Moved(
            if (direction == PreferredDirection.LOWER) current.estimate.median < base.estimate.median
            else current.estimate.median > base.estimate.median
        )
        else -> TrendChange.Moved(null)
    }

    // ── Best round in-window: direction-aware extreme, excluding burn-in
    //    rounds and sanity failures, with its play day.
    var best: BestRound? = null
    // Best stays null for OSM, for SIFI under weakIllusion, and for modes without a preferred
    // direction.
    if (direction != null && mode != ModeId.OSM && !(mode == ModeId.SIFI && weakIllusion)) {
        for (r in stableSorted(windowRounds) { a, b -> a.startedAt < b.startedAt }) {
            if (r.burnIn) continue
            val enumSummary = r.summary?.enumeration
            val sanity = enumSummary?.sanityCorrect
            // Only an explicit false sanity result excludes a round; rounds without one still
            // qualify.
            if (sanity != null && sanity.wrappedValue == false) continue
            // SRT, Blink and Bind rounds have no point value and are skipped.
            val v = roundValue(r) ?: continue
            val day = sessionDate[r.sessionId] ?: continue
            // The comparison is strict, so on a tie the earliest-started round stays best.
            val beats = best?.value?.let { b ->
                if (direction == PreferredDirection.LOWER) v < b else v > b
            } ?: true
            if (beats) best = BestRound(r.id, day, v)
        }
    }

    // countedRounds includes burn-in rounds, which are excluded only from the best round.
    return MeasureTrend(mode, utility, base, current, windowRounds.size, change, best)
}

// ─── Summary ───────────────────────────────────────────────────

// Trends of the measures with counted rounds in-window, most active first.
fun progressSummary(
    sessions: List<SessionRecord>,
    rounds: List<RoundRecord>,
    endingAt: String,
    days: Int,
    weakIllusion: Boolean = false,
): ProgressSummary {
    // Modes with no counted in-window rounds are dropped. Ties in count keep ModeId.entries order.
    val trends = stableSorted(ModeId.entries
        .map { measureTrend(it, sessions, rounds, endingAt, days, weakIllusion) }
        .filter { it.countedRounds > 0 }) { a, b -> a.countedRounds > b.countedRounds }
    return ProgressSummary(activityDays(sessions, rounds, endingAt, days), trends)
}
