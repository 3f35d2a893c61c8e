/*
 * Adapts the enumeration task to EngineMode by delegating: EnumRoundController runs rounds,
 * validateEnum checks input, and pooledEnum and scopedEnum build estimates. Scoring summarizes the
 * current round and then pools it with all prior rounds and trials.
 */
package to.raldeto.lattice.engine

import java.time.Instant

class EnumMode : EngineMode {
  override val id: ModeId get() = ModeId.ENUM
  /**
   * Lists just the beginner variant, though score still handles any other variant name, without
   * the practice and threshold changes.
   */
  val variants: List<String> get() = listOf(Count.Beginner.variant)
  override val replaceableReasons: Set<String> get() = Count.replaceableReasons

  override fun burnInRounds(settings: ProfileSettings): Int = settings.burnIn(ModeId.ENUM, Count.burnInRounds)

  override fun planRound(ctx: PlanContext): RoundController = EnumRoundController(ctx)

  override fun validate(input: ValidateInput): Validity = validateEnum(input)

  override fun score(input: ScoreInput): Scored {
    // The beginner variant clears the two threshold fields of the summary.
    val summary = if (input.round.variant == Count.Beginner.variant) {
      // Beginner summaries include the practice-flagged beginner trials.
      summarizeEnumRound(input.roundTrials, includePractice = true).copy(roundSpanMedian = null, roundSpanCi80 = null)
    } else {
      summarizeEnumRound(input.roundTrials)
    }
    // The current round and its trials are appended to the priors, so priorRounds and priorTrials
    // must not already hold them or they count twice.
    return Scored(
      summary = summary,
      pooled = pooledEnum(
        rounds = input.priorRounds + input.round,
        trials = input.priorTrials + input.roundTrials,
        settings = input.settings,
        now = input.now,
      ),
    )
  }

  override fun pool(
    rounds: List<RoundRecord>,
    trials: List<TrialRecord>,
    settings: ProfileSettings,
    now: Instant,
  ): PooledEstimate? = pooledEnum(rounds, trials, settings, now)

  override fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant): ScopedEstimate? =
    scopedEnum(rounds, trials, now)

  override val trialsPerRound: Int get() = Count.trialsPerRound
}
