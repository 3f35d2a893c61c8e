package to.raldeto.lattice.engine

/**
 * Adaptive round controller.
 */
interface RoundController {
    /** Number of trials planned for the round. */
    val totalTrials: Int
    /** Trial plan for the trial at [index]. */
    fun nextTrial(index: Int): TrialPlan
    /** Return true to append a replacement for this trial. */
    fun appendReplacement(index: Int): Boolean
    /** Called after each trial. */
    fun afterTrial(index: Int, outcome: TrialOutcome)
    /** Reason the round stopped early, or null. */
    fun stopReason(): String? = null
    /**
     * Unlike stopReason, this has no default, so every controller must supply its own flags.
     */
    fun flags(): Map<String, JSONValue>
}
