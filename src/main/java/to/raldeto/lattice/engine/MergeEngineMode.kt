/*
 * Fits the merge task into the engine's mode interface by forwarding planning, validation,
 * scoring, pooling and scoped estimates to the shared Merge object, so the engine's round flow can
 * run merge rounds through the same calls as other modes.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/**
 * `MergeEngineMode`. Engine mode for the merge task; delegates to [Merge].
 */
class MergeEngineMode : EngineMode {
    override val id: ModeId get() = ModeId.MERGE
    /**
     * A round's trial count is the stair count plus the check count, so for example 20 stair and 4
     * check trials give 24 per round.
     */
    override val trialsPerRound: Int get() = Merge.counts.stair + Merge.counts.check
    /**
     * Adds "timeout" to the timing-invalid reasons; since this is a set, a "timeout" already
     * present stays a single entry.
     */
    override val replaceableReasons: Set<String> get() = timingInvalidReasons + "timeout"

    override fun burnInRounds(settings: ProfileSettings): Int =
        settings.burnIn(ModeId.MERGE, Merge.burnInRounds)

    override fun planRound(ctx: PlanContext): RoundController =
        AfcRoundController(Merge.roundSpec, ctx)

    override fun validate(input: ValidateInput): Validity = Merge.validate(input)

    /**
     * The summary covers only this round's trials, while pooling adds the current round and its
     * trials to all prior ones.
     */
    override fun score(input: ScoreInput): Scored =
        Scored(
            summary = Merge.summarize(input.roundTrials),
            pooled = Merge.pooled(
                input.priorRounds + input.round,
                input.priorTrials + input.roundTrials,
                input.settings, input.now,
            ),
        )

    override fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate? = Merge.pooled(rounds, trials, settings, now)

    override fun scoped(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        now: Instant,
    ): ScopedEstimate? = Merge.scoped(rounds, trials, now)

    override fun comparisonKey(round: RoundRecord): String = Merge.panelKey(round)
}
