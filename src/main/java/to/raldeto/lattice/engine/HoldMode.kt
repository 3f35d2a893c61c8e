/*
 * Connects the Hold task to the engine by forwarding each mode hook to Hold-specific functions;
 * scoring pairs a summary of this round's trials with a pooled estimate.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/** Engine mode for the Hold task. */
class HoldMode : EngineMode {
    override val id: ModeId get() = ModeId.HOLD
    override val trialsPerRound: Int get() = Hold.trialsPerRound
    /**
     * Reasons counted as replaceable are the timing-invalid ones plus timeout.
     */
    override val replaceableReasons: Set<String> get() = timingInvalidReasons + "timeout"

    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.HOLD, Hold.burnInRounds)

    override fun planRound(ctx: PlanContext): RoundController = HoldRoundController(ctx)

    override fun validate(input: ValidateInput): Validity = validateHold(input)

    /**
     * Pooling here appends the current round and its trials to the prior ones, so the estimate
     * includes this round.
     */
    override fun score(input: ScoreInput): Scored = Scored(
        summarizeHoldRound(input.roundTrials),
        pooledHold(input.priorRounds + input.round, input.priorTrials + input.roundTrials, input.settings, input.now),
    )

    override fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate? = pooledHold(rounds, trials, settings, now)

    override fun scoped(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        now: Instant,
    ): ScopedEstimate? = scopedHold(rounds, trials, now)
}
