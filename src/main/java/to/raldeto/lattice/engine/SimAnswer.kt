package to.raldeto.lattice.engine

/** One simulated trial answer: the response, its reaction time, validity and
 *  timing. */
data class SimAnswer(
    val response: TrialResponse,
    val rtMs: Double?,
    val valid: Boolean,
    val invalidReason: String?,
    val timing: TimingInfo,
    /** Input-method label for this trial. */
    val inputMethod: InputMethod? = InputMethod.TOUCH,
    /** Per-trial parameters for this trial, if any. */
    val params: TrialParams? = null,
)
