/*
 * Connects the Blink attentional-blink task to the engine's mode interface by forwarding the round
 * size, replaceable void reasons, burn-in, planning, validation, scoring and pooling to the Blink
 * object and Blink helper functions.
 */
package to.raldeto.lattice.engine

import java.time.Instant

class BlinkMode(
) : EngineMode {
    override val id: ModeId
        get() = ModeId.BLINK

    override val trialsPerRound: Int
        get() = Blink.trialsPerRound

    override val replaceableReasons: Set<String>
        get() = Blink.replaceableReasons

    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.BLINK, Blink.burnInRounds)

    /**
     * Each call builds a new controller from the context, so no round state carries over between
     * rounds.
     */
    override fun planRound(ctx: PlanContext): RoundController = BlinkRoundController(ctx)

    override fun validate(input: ValidateInput): Validity = validateBlink(input)

    /**
     * The pooled estimate covers the prior rounds and trials with this round's record and trials
     * appended, so the just-played round is counted in it.
     */
    override fun score(input: ScoreInput): Scored {
        val roundSummary = summarizeBlinkRound(input.roundTrials)
        val pooled = pooledBlink(
            input.priorRounds + input.round,
            input.priorTrials + input.roundTrials,
            input.settings,
            input.now,
        )
        return Scored(roundSummary, pooled)
    }

    override fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate? = pooledBlink(rounds, trials, settings, now)

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
        scopedBlink(rounds, trials, now)
}
