package to.raldeto.lattice.engine

/**
 * Result of a finished round, with its pooled estimate and the profile's flags.
 */
data class FinalizedRound(
    val round: RoundRecord,
    val pooled: PooledEstimate?,
    val profileFlags: ProfileRecord.Flags?,
) {
    /**
     * Reads false when no profile flags were attached to this round.
     */
    val weakIllusion: Boolean
        get() = profileFlags?.sifiWeakIllusion ?: false
}
