/*
 * Plugs SRT into the engine: SrtRoundController plans rounds, validateSrt checks them and
 * summarizeSrt scores them, while pooling and scoped estimates always yield null.
 */
package to.raldeto.lattice.engine

import java.time.Instant

class SrtMode : EngineMode {
    override val id = ModeId.SRT

    override fun planRound(ctx: PlanContext): RoundController = SrtRoundController(ctx)

    override fun validate(input: ValidateInput) =
        validateSrt(input.roundTrials, input.aborted)

    override fun score(input: ScoreInput) = Scored(summarizeSrt(input.roundTrials), null)

    // SRT is a control mode.
    override val isControl = true

    /**
     * Fills the session's control only once, from the first valid round carrying an SRT summary;
     * in every other case it returns null and the session stays as it is.
     */
    override fun sessionPatch(round: RoundRecord, session: SessionRecord): SessionRecord? =
        if (round.valid && session.control == null) {
            val summary = round.summary?.srt
            if (summary != null) session.copy(control = summary) else null
        } else null

    /**
     * Burn-in is zero whatever the settings.
     */
    override fun burnInRounds(settings: ProfileSettings): Int = 0

    override val hasPractice = false
    override val trialsPerRound = Srt.trials
    override val replaceableReasons = Srt.replaceableReasons

    override fun pool(
        rounds: List<RoundRecord>, trials: List<TrialRecord>,
        settings: ProfileSettings, now: Instant,
    ): PooledEstimate? = null

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? = null
}
