package to.raldeto.lattice.engine

/** The blink trial record, when this trial is a Blink trial. */
public val TrialParams.blink: BlinkParams? get() = this as? BlinkParams

/** The blink response, when this response belongs to a Blink trial. */
public val TrialResponse.blink: BlinkResponse? get() = this as? BlinkResponse

/** The blink per-round aggregate, when this round aggregates a Blink trial set. */
public val RoundSummary.blink: BlinkRoundSummary? get() = this as? BlinkRoundSummary
