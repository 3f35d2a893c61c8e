package to.raldeto.lattice.engine

/** Identifiers of a round. */
data class RoundIds(
    val roundId: String,
    val sessionId: String,
    val profileId: String,
    val mode: ModeId,
    val isPractice: Boolean,
)
