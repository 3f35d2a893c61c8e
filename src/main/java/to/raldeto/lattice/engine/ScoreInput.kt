package to.raldeto.lattice.engine

import java.time.Instant

/**
 * Everything scoring a round reads: the round and its trials, the prior
 * rounds and trials, the profile settings and flags.
 */
data class ScoreInput(
    val round: RoundRecord,
    val roundTrials: List<TrialRecord>,
    val priorRounds: List<RoundRecord>,
    val priorTrials: List<TrialRecord>,
    val settings: ProfileSettings,
    val flags: Map<String, JSONValue>,
    val now: Instant = Instant.now(),
)
