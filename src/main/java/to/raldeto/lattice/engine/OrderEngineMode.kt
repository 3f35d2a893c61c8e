/*
 * Connects the order-judgement task to the generic engine. Rounds run through AfcRoundController
 * with Order.roundSpec, and most hooks delegate to the Order object. Rounds are compared by the
 * audio path class of their device.
 */
package to.raldeto.lattice.engine

import java.time.Instant

internal class OrderEngineMode : EngineMode {
    override val id = ModeId.ORDER
    override fun planRound(ctx: PlanContext): RoundController = AfcRoundController(Order.roundSpec, ctx)

    override fun validate(input: ValidateInput): Validity = Order.validate(input)

    /**
     * The summary covers only this round's trials. The pooled estimate first adds the current
     * round and its trials to the prior ones.
     */
    override fun score(input: ScoreInput): Scored {
        return Scored(
            Order.summarize(input.roundTrials),
            Order.pooled(input.priorRounds + input.round, input.priorTrials + input.roundTrials, input.settings, input.now),
        )
    }

    override fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate? = Order.pooled(rounds, trials, settings, now)

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? {
        return Order.scoped(rounds, trials, now)
    }

    override fun comparisonKey(round: RoundRecord): String = Gap.audioPathClass(round.device.audioPath)

    /**
     * Staircase trials plus check trials, both taken from Order.counts.
     */
    override val trialsPerRound: Int
        get() = Order.counts.stair + Order.counts.check

    override val replaceableReasons: Set<String>
        get() = timingInvalidReasons + "timeout"

    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.ORDER, Order.burnInRounds)
}
