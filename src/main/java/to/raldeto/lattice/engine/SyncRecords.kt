package to.raldeto.lattice.engine

// Typed views of the sync variants; null when the value is of another kind.

val TrialParams.sync: SyncParams? get() = this as? SyncParams

/**
 * as? gives null instead of throwing on a mismatched variant.
 */
val TrialResponse.sync: SyncResponse? get() = this as? SyncResponse

val RoundSummary.sync: SyncRoundSummary? get() = this as? SyncRoundSummary
