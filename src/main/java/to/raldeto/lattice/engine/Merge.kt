package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlinx.serialization.Serializable

/**
 * Merge — find the one missing cell of a 5×5 dot grid. The other 24 cells are split into two
 * 12-cell halves, `half1` and `half2`, shown one after the other with `isiMs` of blank between
 * them; the threshold is estimated over `isiMs` and falls off as the ISI grows (DECREASING).
 */
object Merge {
    // ─── constants ────────────────────────────────────────────────────────────
    const val gridSize = 5                       // 5×5 dot grid
    const val cells = gridSize * gridSize        // 25 cells in the grid
    /**
     * About 16.667 ms.
     */
    const val halfMinMs = 1000.0 / 60            // one frame at 60 Hz: the minimum half exposure
    /**
     * At 60 Hz each target sits near a whole number of frames; 17 ms becomes 1 frame and 200 ms
     * becomes 12.
     */
    val isiTargetsMs = listOf(                   // target ISIs, before snapping to the frame grid
        0.0, 17.0, 33.0, 50.0, 67.0, 83.0, 100.0, 133.0, 167.0, 200.0)
    /**
     * Performance falls as the ISI grows, so 0 ms is the easiest level for the check trials.
     */
    const val checkIsiMs = 0.0                   // ISI of the check trials
    const val maxInvalidTrials = 2
    const val targetRounds = 6
    const val burnInRounds = 2
    /**
     * At 60 Hz this snaps to 5 frames (83 / 16.667 ≈ 4.98).
     */
    const val startMs = 83.0                     // starting ISI of the staircase
    const val downRule = 2
    const val reportAt = 0.75
    const val packHalfFrames = 1
    const val fixationMs = 500.0
    const val itiMs = 400.0
    const val revealMs = 600.0

    // Display
    const val background = "#202020"
    const val foreground = "#ffffff"
    const val cellSpacingFrac = 0.03
    const val dotFrac = 0.015
    const val minDotPx = 3.0
    const val minPitchPx = 48.0
    const val placeholderColor = "rgba(255, 255, 255, 0.2)"
    const val placeholderGapPx = 3.0
    const val placeholderLineWidth = 1.5
    const val practiceRingFrac = 0.45
    const val practiceRingLineWidth = 2.0

    // Trials per round: staircase trials and check trials.
    data class Counts(val stair: Int, val check: Int)
    /**
     * Ten trials per round.
     */
    val counts = Counts(stair = 8, check = 2)

    // Decreasing logistic over the ISI.
    val posterior = PsychometricConfig(
        thresholdGrid = gridRange(start = 0.0, end = 300.0, step = 2.0),       // 0-ms floor (truly-simultaneous halves)
        slopeGrid = listOf(5.0, 10.0, 20.0, 35.0, 60.0),
        upperGrid = listOf(0.85, 0.92, 0.97),
        lower = 0.04,
        direction = Direction.DECREASING,
    )

    // Threshold family on the posterior, targeted at the 75% level.
    val family = ThresholdFamilyConfig(posterior, 0.75, 6, 0.6)

    // Practice ISIs: two at 0 ms and one at 50 ms.
    val practiceIsiMs = listOf(0.0, 0.0, 50.0)

    // Reasons that make a trial timing-invalid.
    val timingReasons = listOf("dropped-frame", "timeout")

    // Cell indices as strings, one per cell.
    val padValues = (0 until cells).map { it.toString() }

    // Response window and the blank that follows it.
    const val responseTimeoutMs = 4000.0
    const val responseBlankMs = 300.0

    @Serializable
    data class Stim(val missing: Int, val half1: List<Int>, val half2: List<Int>)

    // Frames per half: at least one, enough to cover halfMinMs at the given frame duration.
    fun halfFrames(frameMs: Double): Int = max(1, ceil(halfMinMs / frameMs - 1e-6).toInt())

    // Seeded: picks the missing cell and splits the other 24 cells between the two halves.
    fun generateTrial(seed: String): Stim {
        /**
         * The draw order is fixed: the missing cell first, then the shuffle. Reordering these
         * calls changes the stimulus produced for every existing seed.
         */
        val rng = rngFromSeed(seed)
        val missing = randInt(rng, 0, cells - 1)
        val all = (0 until cells).filter { it != missing }
        val perm = shuffled(rng, all)
        /**
         * The 24 remaining cells split 12 and 12 with no overlap, and neither half holds the
         * missing cell. Sorting hides the shuffle order, so only which cells fall in each half
         * depends on the seed.
         */
        val half1 = perm.subList(0, 12).sorted()
        val half2 = perm.subList(12, perm.size).sorted()
        return Stim(missing, half1, half2)
    }

    // ISI targets snapped to the frame grid of the given frame duration.
    fun isiGrid(frameMs: Double): List<Double> = frameGrid(isiTargetsMs, frameMs)

    /**
     * The fixed 400-ms ITI is a literal equal to itiMs. Changing one does not change the other.
     */
    val roundSpec = AfcRoundSpec(
        ::isiGrid,
        startMs,
        true,
        maxInvalidTrials,
        AfcCounts(counts.stair, counts.check),
        checkIsiMs,
        practiceIsiMs,
        ItiRange(400.0, 400.0),
        params = ::roundSpecTrial,
        correct = ::roundSpecResponse,
    )

    // Snaps the target ISI to whole frames and builds the trial's stimulus from its seed.
    private fun roundSpecTrial(
        targetMs: Double,
        slotKind: AfcSlotKind,
        seed: String,
        preceding: Int?,
        frameMs: Double,
        calibration: Map<String, JSONValue>?
    ): TrialParams {
        // The target is snapped to the nearest whole frame. At 60 Hz (16.667 ms frames), a 50-ms
        // target gives 3 frames and 50.000 ms, and a 133-ms target gives 8 frames and 133.333 ms.
        val i = jsRound(targetMs / frameMs).toInt()
        val stim = generateTrial(seed)
        // The stored ISI is the frame-snapped value rounded to 3 decimals, not the target. Scoring
        // and the threshold use this value.
        return MergeParams(
            isiMs = toFixed(i * frameMs, 3), isiFrames = i,
            halfFrames = halfFrames(frameMs),
            missing = stim.missing, half1 = stim.half1, half2 = stim.half2, seed = seed, isCheck = slotKind == AfcSlotKind.CHECK,
            isStaircase = slotKind == AfcSlotKind.STAIRCASE, staircaseIndex = preceding)
    }

    private fun roundSpecResponse(params: TrialParams, response: TrialResponse): Boolean? {
        // Null for params or responses of another mode, so such trials are left unscored.
        val p = params.merge ?: return null
        val r = response.merge ?: return null
        return correct(p, r)
    }

    // Correct when the reported cell is the missing one; null when no cell was reported.
    fun correct(p: MergeParams, r: MergeResponse): Boolean? = r.reportedCell?.let { it == p.missing }

    // 记分 of one trial: null when invalid/unusable, else the (isi, correct) point.
    private fun thresholdPoint(t: TrialRecord): ThresholdPoint? {
        val p = t.params.merge ?: return null
        // The kind check runs first, so a non-Merge record yields null whether or not it is valid.
        if (!t.valid) return null
        val r = t.response.merge ?: return null
        // A trial with no reported cell gives no point, so it counts as neither correct nor wrong.
        val c = correct(p, r) ?: return null
        // The ISI here is the snapped one from roundSpecTrial.
        return ThresholdPoint(p.isiMs, c, p.isCheck)
    }

    // ─── threshold record ─────────────────────────────────────────────────────
    val thresholdSpec = ThresholdSpec(
        mode = ModeId.MERGE,
        cfg = posterior,
        level = logisticLevel(family),
        hist = HistSpec(min = 0.0, max = 400.0, step = 2.0),
        point = ::thresholdPoint,
    )

    fun summarize(roundTrials: List<TrialRecord>): ThresholdRoundSummary =
        summarizeThresholdRound(thresholdSpec, roundTrials)

    // Estimates recomputed from the full history.
    fun pooled(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant = Instant.now()): PooledEstimate? =
        pooledThreshold(thresholdSpec, rounds, trials, settings, now)
    fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now()): ScopedEstimate? =
        scopedThreshold(thresholdSpec, rounds, trials, now)

    // Timing-validity gate on the check trials, then the mode's timing reasons.
    fun validate(input: ValidateInput): Validity =
        validateThreshold(thresholdSpec, input, timingReasons, 2, ThresholdGateKind.CHECKS)

    // Rounds are grouped by panel type; an unknown panel type falls into the "*" group.
    fun panelKey(round: RoundRecord): String {
        // A missing panel type is treated as unknown, so both cases share the "*" group.
        val panelType = round.device.panelType ?: PanelType.UNKNOWN
        if (panelType == PanelType.UNKNOWN) return "*"
        return panelType.rawValue
    }

    // ─── simulated observer ───────────────────────────────────────────────────
    // Reports the missing cell with the decreasing logistic's probability at the trial's ISI,
    // otherwise a uniformly random other cell.
    fun observer(theta: Double = 110.0, slope: Double = 25.0, upper: Double = 0.95): (TrialParams, Rng) -> TrialResponse =
        { params, rng ->
            val p = params.merge ?: throw IllegalArgumentException("the Merge observer was given ${params.kind} params")
            val isi = p.isiMs
            val pCorrect = pYes(isi, theta, slope, 0.04, upper, Direction.DECREASING)
            val reportedCell = if (rng() < pCorrect) p.missing
                else { val r = floor(rng() * (cells - 1)).toInt(); if (r >= p.missing) r + 1 else r }
            MergeResponse(reportedCell = reportedCell)
        }

    // The observer model's 75% threshold ISI.
    fun merge75(theta: Double = 110.0, slope: Double = 25.0, upper: Double = 0.95): Double {
        // DECREASING: solve the logistic for the 0.75 level above the 0.04 floor.
        return theta + slope * log(1.0 / (0.71 / (upper - 0.04)) - 1.0)
    }
}

/**
 * One shared instance suffices, since MergeEngineMode keeps no state.
 */
val mergeMode: EngineMode = MergeEngineMode()
