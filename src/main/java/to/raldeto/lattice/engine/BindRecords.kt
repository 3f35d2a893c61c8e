package to.raldeto.lattice.engine

/** Bind views of the generic trial records; `null` when the record belongs to another kind. */
val TrialParams.bind: BindParams? get() = this as? BindParams

/**
 * A safe cast, so other kinds yield null rather than throwing.
 */
val TrialResponse.bind: BindResponse? get() = this as? BindResponse

val RoundSummary.bind: BindRoundSummary? get() = this as? BindRoundSummary
