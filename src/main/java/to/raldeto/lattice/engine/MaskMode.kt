/*
 * Plugs the mask mode into the engine by handing planning to MaskRoundController, validation to
 * validateMask, and scoring and pooling to the osmSpec threshold helpers. score pools the current
 * round together with all prior rounds and trials, while pool and scoped work only on the history
 * they are given.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/** Mask mode (OSM): staircase rounds scored by a pooled trail-duration threshold. */
class MaskMode : EngineMode {
    override val id = ModeId.OSM
    override val trialsPerRound get() = Mask.counts.stair + Mask.counts.checks
    /**
     * A trial whose invalid reason is one of the timing reasons or a timeout counts as
     * replaceable.
     */
    override val replaceableReasons: Set<String> get() = timingInvalidReasons + "timeout"
    override fun burnInRounds(settings: ProfileSettings) = settings.burnIn(ModeId.OSM, Mask.burnInRounds)

    override fun planRound(ctx: PlanContext): RoundController = MaskRoundController(ctx)

    override fun validate(input: ValidateInput): Validity = validateMask(input)

    /**
     * The summary covers only this round, while the pooled estimate spans this round plus all
     * prior ones.
     */
    override fun score(input: ScoreInput): Scored = Scored(
        summary = summarizeMaskRound(input.roundTrials),
        pooled = pooledMask(
            input.priorRounds + input.round,
            input.priorTrials + input.roundTrials,
            input.settings,
            input.now,
        ),
    )

    override fun pool(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant): PooledEstimate? =
        pooledMask(rounds, trials, settings, now)

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant) =
        scopedMask(rounds, trials, now)
}
