/*
 * Connects the Trace task to the EngineMode interface. Round planning goes to an
 * AfcRoundController built from Trace.roundSpec. Validation, scoring, pooling and scoped estimates
 * all go to the shared threshold helpers with one ThresholdSpec, so they all read the same spec.
 */
package to.raldeto.lattice.engine

import java.time.Instant

class TraceMode(
    val spec: ThresholdSpec = Trace.spec,
) : EngineMode {
    override val id: ModeId
        get() = ModeId.TRACE
    /**
     * 8 staircase trials plus 2 check trials gives 10.
     */
    override val trialsPerRound: Int
        get() = Trace.counts.stair + Trace.counts.check
    /**
     * Because this is a set, "timeout" appears only once even if timingInvalidReasons already
     * contains it.
     */
    override val replaceableReasons: Set<String>
        get() = timingInvalidReasons + "timeout"

    override fun burnInRounds(settings: ProfileSettings): Int =
        settings.burnIn(ModeId.TRACE, Trace.burnInRounds)

    override fun planRound(ctx: PlanContext): RoundController =
        AfcRoundController(Trace.roundSpec, ctx)

    override fun validate(input: ValidateInput): Validity =
        validateThreshold(spec, input, Trace.timingReasons, Trace.downRule, ThresholdGateKind.CHECKS)

    /**
     * The summary covers only this round's trials. The pooled estimate adds the current round and
     * its trials to the prior ones, so it already includes the round being scored.
     */
    override fun score(input: ScoreInput): Scored =
        Scored(
            summary = summarizeThresholdRound(spec, input.roundTrials),
            pooled = pooledThreshold(
                spec,
                input.priorRounds + input.round,
                input.priorTrials + input.roundTrials,
                input.settings,
                input.now,
            ),
        )

    override fun pool(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant,
    ): PooledEstimate? =
        pooledThreshold(spec, rounds, trials, settings, now)

    override fun scoped(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        now: Instant,
    ): ScopedEstimate? =
        scopedThreshold(spec, rounds, trials, now)

    /**
     * Uses the same key as Trace.panelKey, so comparisons line up with how Trace groups rounds.
     */
    override fun comparisonKey(round: RoundRecord): String =
        Trace.panelKey(round)
}
