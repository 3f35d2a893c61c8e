package to.raldeto.lattice.engine

private val srtMode: EngineMode = SrtMode()

/* ── generation ───────────────────────────────────────────────────── */

/** Foreperiod 1000–3000 ms, uniform, rounded, from seed stream "foreperiod". */
fun srtForeperiod(seed: String): Double =
    jsRound(randUniform(rngFromSeed(seed, "foreperiod"), 1000.0, 3000.0))

/* ── scoring ──────────────────────────────────────────────────────── */

private fun srtTrials(ts: List<TrialRecord>): List<SrtTrial> = ts.mapNotNull { t ->
    t.params.srt ?: return@mapNotNull null
    // Trials lacking SRT params or an SRT response are dropped from all counts.
    val r = t.response.srt ?: return@mapNotNull null
    SrtTrial(t, r)
}

/**
 * Returns null for an empty list; an even count averages the two middle values, e.g. [1, 2, 3, 4]
 * gives 2.5.
 */
fun srtMedian(xs: List<Double>): Double? {
    if (xs.isEmpty()) return null
    val s = xs.sorted()
    val m = s.size shr 1
    if (s.size % 2 == 1) return s[m]
    return (s[m - 1] + s[m]) / 2.0
}

/**
 * Median RT, outliers and input method come from trials without false starts;
 * the false-start count covers all trials.
 */
fun summarizeSrt(roundTrials: List<TrialRecord>): SrtRoundSummary {
    val all = srtTrials(roundTrials)
    val once = all.filter { it.r.falseStarts == 0 }
    val inOnce = once.filter { it.t.valid }
    val rts = inOnce.mapNotNull { it.t.rtMs }
    // A valid trial with no RT counts as an outlier, as does one slower than 500 ms.
    val outliers = once.count {
        val rt = it.t.rtMs
        it.t.valid && (rt == null || rt > 500.0)
    }
    val methodTally = LinkedHashMap<InputMethod, Int>()
    for (st in once) {
        val m = st.t.inputMethod ?: continue
        methodTally[m] = (methodTally[m] ?: 0) + 1
    }
    val method = stableSorted(methodTally.entries.toList()) { a, b -> a.value > b.value }
        .firstOrNull()?.key ?: InputMethod.TOUCH
    return SrtRoundSummary(
        medianMs = srtMedian(rts), outliers = outliers,
        falseStarts = all.sumOf { it.r.falseStarts },
        method = method,
    )
}

/**
 * An abort reason replaces all other checks; otherwise at least 3 valid trials with an RT are
 * required.
 */
fun validateSrt(roundTrials: List<TrialRecord>, aborted: String?): Validity =
    if (aborted != null) Validity(listOf(aborted))
    else Validity(
        if (srtTrials(roundTrials).count { it.t.valid && it.t.rtMs != null } >= 3)
            emptyList() else listOf("too-few"),
    )

// Latest valid SRT round that has an SRT summary.
fun lastValidSrtBlock(rounds: List<RoundRecord>): RoundRecord? =
    stableSorted(rounds.filter { it.mode == ModeId.SRT && it.valid && it.summary?.srt != null }.reversed()) { a, b ->
        a.startedAt > b.startedAt
    }.firstOrNull()

fun getSrtMode(): EngineMode = srtMode
