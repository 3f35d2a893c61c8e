package to.raldeto.lattice.engine

import java.time.Instant

/**
 * The mode interface: a mode plans its rounds, validates and scores them, and pools estimates.
 */
interface EngineMode {
    /**
     * Only id, trialsPerRound, burnInRounds, planRound, validate, score, scoped and pool must be
     * implemented. Every other member has a default: practice on, control off, timing faults
     * replaceable, and no session patch, comparison key or flags.
     */
    val id: ModeId

    /** Whether the mode has a practice phase. */
    val hasPractice: Boolean get() = true

    /** Trials per measured round. */
    val trialsPerRound: Int

    /** Number of burn-in rounds for [settings]. */
    fun burnInRounds(settings: ProfileSettings): Int

    /**
     * Invalid-trial reasons after which the controller appends a replacement trial; timing
     * faults by default.
     */
    val replaceableReasons: Set<String>
        get() = timingInvalidReasons

    /** Whether this is a control mode. */
    val isControl: Boolean get() = false

    /** Builds the controller for one round. */
    fun planRound(ctx: PlanContext): RoundController

    /** Validates a round. */
    fun validate(input: ValidateInput): Validity

    /** Scores a round. */
    fun score(input: ScoreInput): Scored

    /** Mode-specific scoped estimate, or null when there is none. */
    fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate?

    /** Pooled estimate over the given rounds and trials, or null when there is none. */
    fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate?

    /** Updated session record for [round], or null when nothing changes. */
    fun sessionPatch(round: RoundRecord, session: SessionRecord): SessionRecord? = null

    /** Secondary comparison key for [round], or null. */
    fun comparisonKey(round: RoundRecord): String? = null

    /**
     * Mode-specific profile flags for [input], given the [pooled] estimate; null when nothing
     * mode-specific applies.
     */
    fun profileFlags(input: ScoreInput, pooled: PooledEstimate): ProfileRecord.Flags? = null
}
