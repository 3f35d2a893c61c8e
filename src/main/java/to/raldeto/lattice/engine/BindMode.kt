package to.raldeto.lattice.engine

import java.time.Instant

/**
 * Binding mode. A round holds the same, feature, swap and check trials
 * configured in [Bind]; validation and scoring are delegated to the
 * [Bind] scoring functions.
 */
class BindMode : EngineMode {
    override val id: ModeId get() = ModeId.BIND
    /**
     * A getter, so the round length follows any later change to Bind.counts.
     */
    override val trialsPerRound: Int get() = Bind.counts.same + Bind.counts.feature + Bind.counts.swap + Bind.counts.check
    /**
     * Timing-invalid and timed-out trials are the replaceable ones.
     */
    override val replaceableReasons: Set<String> get() = timingInvalidReasons + "timeout"

    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.BIND, Bind.burnInRounds)
    override fun planRound(ctx: PlanContext): RoundController = BindRoundController(ctx)
    override fun validate(input: ValidateInput): Validity = Bind.validate(input)
    /**
     * Pooled over the prior rounds and trials plus this round's, so the estimate already counts
     * the round being scored.
     */
    override fun score(input: ScoreInput): Scored = Scored(
        Bind.summarize(input.roundTrials),
        Bind.pooled(input.priorRounds + input.round,
            input.priorTrials + input.roundTrials, input.settings, input.now),
    )
    override fun pool(rounds: List<RoundRecord>, trials: List<TrialRecord>,
        settings: ProfileSettings, now: Instant): PooledEstimate? = Bind.pooled(rounds, trials, settings, now)
    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? = Bind.scoped(rounds, trials, now)
}
