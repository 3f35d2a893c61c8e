package to.raldeto.lattice.engine

/** Input para avaliar a validade de uma rodada. */
data class ValidateInput(
    val roundTrials: List<TrialRecord>,
    val priorRounds: List<RoundRecord>,
    val priorTrials: List<TrialRecord>,
    val aborted: String?,
    val practice: Boolean,
)
