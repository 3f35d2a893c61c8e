/*
 * Adapts Sync to the EngineMode interface, mostly by delegating to Sync's constants and functions;
 * each planned round gets a fresh SyncRoundController built from its context.
 */
package to.raldeto.lattice.engine

import java.time.Instant

class SyncMode : EngineMode {
    override val id: ModeId get() = ModeId.SYNC
    override val trialsPerRound: Int get() = Sync.blocksPerRound
    override fun burnInRounds(settings: ProfileSettings) = settings.burnIn(ModeId.SYNC, Sync.burnInRounds)
    override fun comparisonKey(round: RoundRecord) = Sync.comparisonKey(round)
    override val replaceableReasons: Set<String> get() = setOf("audio-not-scheduled")
    override fun planRound(ctx: PlanContext): RoundController = SyncRoundController(ctx)
    override fun validate(input: ValidateInput): Validity = Sync.validate(input)
    /**
     * The summary covers only this round's trials, while pooling appends the current round and its
     * trials to the prior ones, so the pooled result already includes this round.
     */
    override fun score(input: ScoreInput) = Scored(
        Sync.summarize(input.roundTrials),
        Sync.pooled(input.priorRounds + input.round, input.priorTrials + input.roundTrials, input.settings, input.now),
    )
    override fun pool(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant) = Sync.pooled(rounds, trials, settings, now)
    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant) = Sync.scoped(rounds, trials, now)
}
