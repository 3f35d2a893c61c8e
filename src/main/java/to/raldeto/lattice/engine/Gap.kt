/*
 * Gap holds the gap mode's timing constants, posterior grids and staircase settings, and builds a
 * TwoEventModeSpec whose params lambda turns a chosen condition and jittered value into GapParams.
 * The schedule function turns those params into sound onsets and durations: two markers when a gap
 * is present, otherwise one burst. The top-level gapMode wraps the spec as a control mode and
 * groups rounds by the audio path class of the device.
 */
package to.raldeto.lattice.engine

object Gap {
    const val targetRounds: Int = 4
    const val maxInvalidTrials: Int = 2
    const val responseTimeoutMs: Double = 2500.0
    const val responseEnableMs: Double = 250.0
    const val itiMinMs: Double = 300.0
    const val itiMaxMs: Double = 600.0
    const val rampMs: Double = 0.5
    const val markerMs: Double = 10.0
    const val minLeadMs: Double = 5.0
    val timingReasons: List<String> = listOf("audio-not-scheduled", "dropped-frame")

    const val background: String = "#202020"
    const val foreground: String = "#ffffff"

    const val fixationMs: Double = 500.0
    const val singleBurstMs: Double = 20.0
    const val wideGapMs: Double = 30.0

    const val burnInRounds: Int = 1

    val posterior: PsychometricConfig = PsychometricConfig(
        thresholdGrid = gridRange(0.5, 30.0, 0.25),
        slopeGrid = listOf(0.5, 1.0, 2.0, 3.0, 5.0),
        upperGrid = listOf(0.85, 0.97),
        lower = 0.05,
        direction = Direction.INCREASING,
    )

    /**
     * The staircase starts at 6.0 ms, which is one of the grid values. The grid's top value, 30.0,
     * matches wideValueMs and wideGapMs.
     */
    val config: TwoEventConfig = TwoEventConfig(
        grid = listOf(1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0, 10.0, 12.0, 15.0, 20.0, 25.0, 30.0),
        direction = Direction.INCREASING,
        counts = TwoEventConfig.Counts(
            stair = 10,
            single = 2,
            wide = 2,
        ),
        wideValueMs = 30.0,
        staircase = TwoEventConfig.Staircase(
            startMs = 6.0,
            initialStep = 2,
            finalStep = 1,
            reversalsToShrink = 2,
        ),
        posterior = posterior,
        gating = TwoEventConfig.Gating(
            minSensitivityRate = 0.6,
            maxBiasRate = 0.35,
            window = 10,
            acuteSingleMax = 1,
            acuteWideMax = 1,
        ),
        reportLevel = null,
    )

    /**
     * offsetMs is measured from the onset of the first sound in the trial, which is always 0.0 in
     * schedule.
     */
    data class Sound(val offsetMs: Double, val durationMs: Double)

    /** Sound schedule for a trial: one burst for SINGLE, otherwise two markers separated by the gap. */
    fun schedule(p: GapParams): List<Sound> {
        // The gap runs from the end of the first marker to the start of the second. With gapMs
        // 6.0, the markers start at 0 and 16 ms and each lasts 10 ms, leaving 6 ms of silence
        // between them.
        val sep = p.gapMs
        if (p.condition != TwoEventCondition.SINGLE && sep != null) {
            return listOf(
                Sound(0.0, markerMs),
                Sound(markerMs + sep, markerMs),
            )
        }
        // A non-SINGLE trial with a null gapMs also reaches this line, so it plays the single
        // burst.
        return listOf(Sound(0.0, singleBurstMs))
    }

    /**
     * The params lambda sets gapMs to null for SINGLE, so schedule plays one burst for those
     * trials. Only STAIR trials are flagged as staircase.
     */
    val spec: TwoEventModeSpec = TwoEventModeSpec(
        kind = "gap",
        config = { config },
        params = { condition, jitterMs, _, staircaseIndex ->
            GapParams(
                condition = condition,
                gapMs = if (condition == TwoEventCondition.SINGLE) null else jitterMs,
                isStaircase = condition == TwoEventCondition.STAIR,
                staircaseIndex = staircaseIndex,
            )
        },
        valueOf = { it.gap?.gapMs },
        conditionOf = { it.gap?.condition },
        practice = listOf(
            TwoEventCondition.SINGLE,
            TwoEventCondition.WIDE,
            TwoEventCondition.SINGLE,
            TwoEventCondition.WIDE,
        ),
        itiMinMs = itiMinMs,
        itiMaxMs = itiMaxMs,
        timingReasons = timingReasons,
        maxInvalidTrials = maxInvalidTrials,
        lock = { separation, _ -> lockFor(ModeId.GAP, separation) },
    )

    /**
     * Wired and Bluetooth both map to "headphones", so rounds from either path are compared with
     * each other.
     */
    fun audioPathClass(path: AudioPath): String = when (path) {
        AudioPath.SPEAKER -> "speaker"
        AudioPath.WIRED, AudioPath.BLUETOOTH -> "headphones"
        AudioPath.UNKNOWN -> "unknown"
    }
}

/**
 * Gap rounds are compared within the class of their audio output path.
 */
val gapMode: TwoEventEngineMode = TwoEventEngineMode(
    id = ModeId.GAP,
    spec = Gap.spec,
    isControl = true,
    burnInDefault = Gap.burnInRounds,
    comparisonKey = { round -> Gap.audioPathClass(round.device.audioPath) },
)
