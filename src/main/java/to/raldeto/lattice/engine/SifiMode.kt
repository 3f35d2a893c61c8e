/*
 * Connects the SIFI task to the engine's mode interface by handing each step to SIFI functions: a
 * round controller plans each round, validation gets the current round's trials with earlier
 * rounds and trials, and scoring and flagging first add the current round to that history.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/** SIFI mode registration. */
class SifiMode : EngineMode {
    override val id: ModeId = ModeId.SIFI
    override val trialsPerRound: Int get() = Sifi.trialsPerRound
    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.SIFI)

    override fun planRound(ctx: PlanContext): RoundController = SifiRoundController(ctx)

    override fun validate(input: ValidateInput): Validity =
        validateSifi(input.roundTrials, input.priorRounds, input.priorTrials, input.aborted, input.practice)

    override fun score(input: ScoreInput): Scored {
        // A missing flag or a string that matches no rawValue gives a null edge instead of an
        // error.
        val edge = input.flags["staircaseEdge"]?.string?.let { s ->
            SifiEdge.entries.firstOrNull { it.rawValue == s }
        }
        return Scored(
            summarizeSifiRound(input.roundTrials, edge),
            pooledSifi(input.priorRounds + input.round, input.priorTrials + input.roundTrials, input.settings, input.now),
        )
    }

    override fun pool(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant): PooledEstimate? =
        pooledSifi(rounds, trials, settings, now)
    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
        scopedSifi(rounds, trials, now)

    override fun profileFlags(input: ScoreInput, pooled: PooledEstimate): ProfileRecord.Flags? {
        // When this check passes, the returned flags set only the weak-illusion marker; otherwise
        // no flags are returned.
        if (detectWeakIllusion(input.priorRounds + input.round, input.priorTrials + input.roundTrials)) {
            return ProfileRecord.Flags(sifiWeakIllusion = true)
        }
        return null
    }
}
