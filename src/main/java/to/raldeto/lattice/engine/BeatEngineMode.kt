/*
 * Adapts the Beat helpers to EngineMode: round planning goes to an AfcRoundController built from
 * Beat.roundSpec, and validation, summaries and pooling go to Beat. Scoring summarizes the current
 * round alone, then pools over prior records plus that round.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/** Beat's per-round behaviour: plans AFC rounds and scores them. */
class BeatEngineMode : EngineMode {
    override val id: ModeId get() = ModeId.BEAT
    /**
     * A round's trial count is the staircase count plus the check count.
     */
    override val trialsPerRound: Int get() = Beat.counts.stair + Beat.counts.check
    override val replaceableReasons: Set<String> get() = timingInvalidReasons + "timeout"

    override fun burnInRounds(settings: ProfileSettings): Int =
        settings.burnIn(ModeId.BEAT, Beat.burnInRounds)

    override fun planRound(ctx: PlanContext): RoundController =
        AfcRoundController(Beat.roundSpec, ctx)

    override fun validate(input: ValidateInput): Validity =
        Beat.validate(input)

    override fun score(input: ScoreInput): Scored {
        val round = Beat.summarize(input.roundTrials)
        // The current round and its trials are appended to the prior ones so the pooled estimate
        // includes them.
        val pooled = Beat.pooled(
            input.priorRounds + input.round,
            input.priorTrials + input.roundTrials,
            input.settings,
            input.now,
        )
        return Scored(round, pooled)
    }

    override fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate? = Beat.pooled(rounds, trials, settings, now)

    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
        Beat.scoped(rounds, trials, now)

    /**
     * Rounds are compared by the audio path class that Gap derives from each round's device.
     */
    override fun comparisonKey(round: RoundRecord): String = Gap.audioPathClass(round.device.audioPath)
}
