package to.raldeto.lattice.engine

/**
 * SIFI audiovisual-timing sensitivity engine constants.
 *
 * The adaptive pedestal-gap staircase runs in 2F2B; 1F2B, 1F1B and 2F1B trials make up the rest
 * of the round.
 */
object Sifi {

    // ── Timing ─────────────────────────────────────────────────────────────────
    /** Fixation before trial 1. */
    const val fixationMs: Double = 500.0
    /** iti is uniform in this range, redrawn per trial. */
    const val itiMinMs: Double = 300.0
    /**
     * ITIs are drawn uniformly from 300 to 600 ms, then rounded.
     */
    const val itiMaxMs: Double = 600.0
    const val trialsStaircase: Int = 9
    /** Practice gap sizes. */
    const val practiceDeltaMs: Double = 150.0
    /**
     * Same as deltaMaxMs, the top of the staircase range.
     */
    const val practiceEasyDeltaMs: Double = 233.0
    /** 1F1B catch trials per round. */
    const val trialsCatch1F1B: Int = 2
    const val burnInRounds: Int = 2
    const val catchWindow: Int = 10
    /** 2F trials per round. */
    const val trialsTwoFlash: Int = 3
    const val firstRoundStartMs: Double = 150.0
    /**
     * 9 + 2 + 3 = 14, the slot count built by buildRoundSlots: nine 1F2B slots plus three 2F2B and
     * two 1F1B slots.
     */
    val trialsPerRound: Int get() = trialsStaircase + trialsCatch1F1B + trialsTwoFlash

    // Staircase / display constants.
    const val clickMs: Double = 10.0
    /** Linear click ramp. */
    const val clickRampMs: Double = 1.0
    const val coarseStepMs: Double = 16.67
    const val flashTargetMs: Double = 16.0
    const val flashDiameterFrac: Double = 0.06
    const val practiceNoteMs: Double = 900.0

    // ── Colors ──────────────────────────────────────────────────────────────────
    const val background: String = "#202020"
    const val foreground: String = "#ffffff"

    // ── Offset & temporal-sensitivity posterior ─────────────────────────────────
    const val sensitivityMinDeltaMs: Double = 66.5
    const val maxAvOffsetMs: Double = 60.0
    /**
     * Equal to sensitivityMinDeltaMs; the two are separate constants and may be set apart.
     */
    const val twoFlashClampMs: Double = 66.5

    /**
     * Shares the posterior settings defined in Psychometric.
     */
    val posterior: PsychometricConfig = Psychometric.sifi

    // ── Weak-illusion flag (never gates validity) ───────────────────────────────
    object Weak {
        const val lastRounds: Int = 3
        const val minValidRounds: Int = 3
        const val minShortTrials: Int = 6
        const val minFloorEdgeRounds: Int = 2
        const val maxShortRate: Double = 0.35
        const val maxFloorRate: Double = 0.5
        const val shortDeltaMaxMs: Double = 50.0
    }

    // ── Staircase parameters ────────────────────────────────────────────────────
    const val edgeRun: Int = 3
    const val reversalsToFine: Int = 1
    const val deltaMinMs: Double = 25.0
    /**
     * The staircase gap stays within 25 to 233 ms. firstRoundStartMs (150) lies inside this range.
     */
    const val deltaMaxMs: Double = 233.0

    // ── Invalidation rules ──────────────────────────────────────────────────────
    const val responseTimeoutMs: Double = 2500.0
    const val flashOffsetFrac: Double = 0.15

    // ── Validity thresholds ─────────────────────────────────────────────────────
    const val maxInvalidTrials: Int = 2
    const val minSensitivity: Double = 0.6
    /**
     * Input opens 250 ms in, well before the 2500 ms timeout.
     */
    const val responseEnableMs: Double = 250.0
    const val minCatchTrialsForRules: Int = 6
    const val acuteMinOneFlashForBias: Int = 2
    const val acuteMaxTwoFlashMisses: Int = 1
    const val maxBias: Double = 0.35
}
