package to.raldeto.lattice.engine

// ─── SRT ───────────────────────────────────────────────────────────────

/**
 * Simple reaction time task: its constants and the scoring of one trial.
 */
object Srt {
    const val background = "#202020"
    const val foreground = "#ffffff"
    const val trials = 6
    /** Fixed inter-trial interval. */
    const val itiMs = 300.0
    const val foreperiodMinMs = 1000.0
    const val foreperiodMaxMs = 3000.0
    /** Response window after the planned onset. */
    const val timeoutMs = 2000.0
    const val lapseMs = 500.0
    /** False starts per round before the round is aborted. */
    const val maxFalseStarts = 3
    const val falseStartsReason = "aborted:false-starts"
    const val minAnsweredForValid = 3
    const val staleAfterDays = 7
    const val suggestEveryRounds = 4
    /** Tap disk diameter as a fraction of the shorter stage edge. */
    const val diskDiameterFrac = 0.2

    /** Invalid reasons whose trials may be replaced. */
    val replaceableReasons: Set<String> = setOf("false-start")

    object Tagging {
        const val srtStable = 0.05
        const val srtShift = 0.10
    }

    // Onset time: the foreperiod rounded to a whole number of frames, added
    // to the sync timestamp.
    fun plannedOnset(syncTs: Double, foreperiodMs: Double, frameMs: Double): Double =
        syncTs + jsRound(foreperiodMs / frameMs) * frameMs

    /**
     * A tap with no onset or before the onset, or any early press, is a
     * false start.
     */
    fun isFalseStart(tap: SrtTap?, onsetTs: Double?, earlyPresses: Int): Boolean =
        tap != null && (onsetTs == null || tap.perfMs < onsetTs) || earlyPresses > 0

    /**
     * Turns one trial into its outcome: an invalid false-start trial, or a
     * valid trial whose reaction time is the tap time minus the onset.
     */
    fun outcome(
        p: SrtParams,
        plannedOnsetPerfMs: Double,
        onsetTs: Double?,
        clearTs: Double,
        responseEnabledPerfMs: Double?,
        tap: SrtTap?,
        earlyPresses: Int,
    ): TrialOutcome {
        // Because && binds tighter than ||, any early press marks a false start even when there
        // was no tap at all.
        val falseStart = isFalseStart(tap, onsetTs, earlyPresses)
        // A false start records no onset or clear timestamp in its timing.
        val visibleOnset = if (falseStart) null else onsetTs
        val visibleClear = if (falseStart) null else clearTs
        val t = TimingInfo(
            plannedOnsetPerfMs = plannedOnsetPerfMs,
            actualOnsetPerfMs = visibleOnset,
            actualOffsetPerfMs = visibleClear,
            framesPlanned = 1,
            framesObserved = if (!falseStart && onsetTs != null) 1 else null,
            droppedFrame = false,
            responseEnabledPerfMs = responseEnabledPerfMs,
            responsePerfMs = tap?.perfMs,
        )
        if (falseStart) {
            return TrialOutcome(p, SrtResponse(true, 1),
                null, t, false, "false-start", inputMethod = tap?.inputMethod,
                earlyPresses = earlyPresses)
        }
        // A valid trial with no tap has a null reaction time. For example, an onset at 1000 and a
        // tap at 1350 give 350 ms.
        val rt = if (tap != null && onsetTs != null) tap.perfMs - onsetTs else null
        return TrialOutcome(p, SrtResponse(tap != null, 0),
            rt, t, true, null, inputMethod = tap?.inputMethod, earlyPresses = 0)
    }

    /**
     * The deadline counts from the planned onset, not the actual one: a planned onset of 1500
     * gives 3500.
     */
    fun timeoutAt(plannedOnset: Double): Double = plannedOnset + timeoutMs

    /**
     * Halves the diameter: a 400 edge gives an 80 diameter and a 40 radius.
     */
    fun diskRadius(minEdge: Double): Double = minEdge * diskDiameterFrac / 2
}

val srtMode: EngineMode = SrtMode()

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
        medianRtMs = srtMedian(rts), lapses = outliers,
        falseStarts = all.sumOf { it.r.falseStarts },
        inputMethod = method,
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
