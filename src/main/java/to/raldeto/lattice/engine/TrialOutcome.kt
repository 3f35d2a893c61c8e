package to.raldeto.lattice.engine

/**
 * What an input surface hands back after a trial.
 */
data class TrialOutcome(
  val params: TrialParams,
  val response: TrialResponse,
  val rtMs: Double?,
  val timing: TimingInfo,
  val valid: Boolean,
  val invalidReason: String?,
  /** How the answer was entered, if known. */
  val inputMethod: InputMethod?,
  /** Presses made before a response was expected. */
  val earlyPresses: Int = 0,
  /** An optional note recorded with the trial. */
  val note: String? = null,
  /** When [note] was made, in milliseconds; null when not measured. */
  val noteMs: Double? = null,
)
