package to.raldeto.lattice.engine

// Kind-narrowing accessors: demultiplex the open TrialParams / TrialResponse
// / RoundSummary hierarchies into the concrete paradigm being analyzed.

val TrialParams.sifi: SifiParams? get() = this as? SifiParams
/**
 * Null here means another paradigm's response, not a missing count in reported.
 */
val TrialResponse.sifi: SifiResponse? get() = this as? SifiResponse
val RoundSummary.sifi: SifiRoundSummary? get() = this as? SifiRoundSummary
