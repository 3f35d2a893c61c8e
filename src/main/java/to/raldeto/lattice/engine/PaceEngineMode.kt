/*
 * Adapts Pace to the EngineMode interface, mostly by delegating to Pace; burn-in passes
 * Pace.burnInRounds to settings.burnIn.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/**
 * Pace mode: rounds run on [AfcRoundController] with [Pace]'s round spec.
 */
class PaceEngineMode : EngineMode {
    override val id: ModeId get() = ModeId.PACE

    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.PACE, Pace.burnInRounds)

    override fun planRound(ctx: PlanContext): RoundController = AfcRoundController(Pace.roundSpec, ctx)

    override fun validate(input: ValidateInput): Validity = Pace.validate(input)

    /**
     * The round summary covers only this round's trials, while the pooled estimate appends this
     * round and its trials to all prior ones.
     */
    override fun score(input: ScoreInput) = Scored(
        Pace.summarize(input.roundTrials),
        Pace.pooled(
            input.priorRounds + input.round, input.priorTrials + input.roundTrials, input.settings, input.now,
        ),
    )

    override fun pool(
        rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant,
    ): PooledEstimate? = Pace.pooled(rounds, trials, settings, now)

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
        Pace.scoped(rounds, trials, now)

    /**
     * Nine with the current counts, matching the slots that planRound produces.
     */
    override val trialsPerRound: Int get() = Pace.counts.stair + Pace.counts.check

    /** Timing-invalid reasons plus `timeout`. */
    override val replaceableReasons: Set<String> get() = timingInvalidReasons + "timeout"

    /**
     * Keys comparison on Gap's audio path class for the round's device.
     */
    override fun comparisonKey(round: RoundRecord): String?
        = Gap.audioPathClass(round.device.audioPath)
}
