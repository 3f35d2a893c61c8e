/*
 * Plugs the Inspect trial type into the engine: each round is planned by an
 * InspectRoundController, validated by validateInspect, and scored as a round summary plus a
 * pooled estimate.
 */
package to.raldeto.lattice.engine

import java.time.Instant

/** Engine mode for Inspect rounds; timeouts are replaceable like timing-invalid trials. */
public class InspectMode : EngineMode {
    override val id: ModeId
        get() = ModeId.INSPECT
    override val trialsPerRound: Int
        get() = 13

    // Inspect burn-in is 2 rounds unless the settings say otherwise.
    override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.INSPECT, Inspect.burnInRounds)
    override fun planRound(ctx: PlanContext): RoundController = InspectRoundController(ctx)
    override fun validate(input: ValidateInput): Validity = validateInspect(input)
    /**
     * The pooled estimate adds this round and its trials to the prior lists, while pool uses its
     * lists as given.
     */
    override fun score(input: ScoreInput): Scored = Scored(
        summary = summarizeInspectRound(input.roundTrials),
        pooled = pooledInspect(
            input.priorRounds + input.round,
            input.priorTrials + input.roundTrials,
            input.settings,
            input.now,
        ),
    )
    override fun pool(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant): PooledEstimate? =
        pooledInspect(rounds, trials, settings, now)
    override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
        scopedInspect(rounds, trials, now)
    /**
     * Adds "timeout" to the shared timing-invalid reasons, so timed-out trials can be replaced
     * too.
     */
    override val replaceableReasons: Set<String>
        get() = timingInvalidReasons + "timeout"
}
