/*
 * Adapts a TwoEventModeSpec to EngineMode by passing the same spec to the two-event planning,
 * validation, scoring, pooling and scoping functions. Scoring pairs a summary of this round's
 * trials with a pooled estimate over the prior rounds plus this one.
 */
package to.raldeto.lattice.engine

import java.time.Instant

class TwoEventEngineMode(
    override val id: ModeId,
    val spec: TwoEventModeSpec,
    override val isControl: Boolean,
    private val burnInDefault: Int,
    /** Comparison key per round; null gives none. */
    comparisonKey: ((RoundRecord) -> String)? = null,
) : EngineMode {
    private val comparison = comparisonKey

    /**
     * The spec's config depends on frame duration. This count fixes the frame at 1000/60 ≈ 16.67
     * ms rather than using a device's frame time.
     */
    override val trialsPerRound: Int get() {
        // Counts taken at a 60 Hz frame duration.
        val c = spec.config(1000.0 / 60.0).counts
        // For example, counts of stair 20, single 10 and wide 5 give 35 trials.
        return c.stair + c.single + c.wide
    }

    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(id, burnInDefault)

    /**
     * Returns null when no key function was passed in.
     */
    override fun comparisonKey(round: RoundRecord): String? = comparison?.invoke(round)

    override fun planRound(ctx: PlanContext): RoundController = TwoEventRoundController(spec, ctx)

    override fun validate(input: ValidateInput): Validity = validateTwoEvent(spec, input)

    /**
     * The current round and its trials are appended to the prior lists, so those lists must not
     * already contain them, or they would be pooled twice.
     */
    override fun score(input: ScoreInput): Scored = Scored(
        summarizeTwoEvent(spec, input.roundTrials, input.round.device.frameMs),
        pooledTwoEvent(
            spec, input.priorRounds + input.round, input.priorTrials + input.roundTrials,
            input.settings, input.now,
        ),
    )

    override fun pool(
        rounds: List<RoundRecord>, trials: List<TrialRecord>,
        settings: ProfileSettings, now: Instant,
    ): PooledEstimate? = pooledTwoEvent(spec, rounds, trials, settings, now)

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
        scopedTwoEvent(spec, rounds, trials, now)
}
