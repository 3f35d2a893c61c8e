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
        syncTs + (foreperiodMs / frameMs).jsRound() * frameMs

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
            stimulusOnsetPerfMs = visibleOnset,
            loopClearTs = visibleClear,
            firstFramePerfMs = 1,
            firstFrameAfterPerfMs = if (!falseStart && onsetTs != null) 1 else null,
            false,
            responseEnabledPerfMs = responseEnabledPerfMs,
            blurEventPerfMs = tap?.perfMs,
        )
        if (falseStart) {
            return TrialOutcome(p, SrtResponse(true, 1),
                null, t, false, "false-start", inputMethod = tap?.inputMethod,
                earlyResponses = earlyPresses)
        }
        // A valid trial with no tap has a null reaction time. For example, an onset at 1000 and a
        // tap at 1350 give 350 ms.
        val rt = if (tap != null && onsetTs != null) tap.perfMs - onsetTs else null
        return TrialOutcome(p, SrtResponse(tap != null, 0),
            rt, t, true, null, inputMethod = tap?.inputMethod, earlyResponses = 0)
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
