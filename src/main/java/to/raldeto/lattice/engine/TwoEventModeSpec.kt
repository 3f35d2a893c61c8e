/*
 * Bundles the per-mode functions and limits that let one round controller run any two-event mode,
 * from frame-time configuration to reading recorded trials.
 */
package to.raldeto.lattice.engine

class TwoEventModeSpec(
    val kind: String,
    val config: (Double) -> TwoEventConfig,
    val params: (TwoEventCondition, Double?, Double, Int?) -> TrialParams,
    val valueOf: (TrialParams) -> Double?,
    val conditionOf: (TrialParams) -> TwoEventCondition?,
    val practice: List<TwoEventCondition>,
    val itiMinMs: Double,
    val itiMaxMs: Double,
    val timingReasons: List<String>,
    val maxInvalidTrials: Int,
    val lock: (Double, List<RoundRecord>) -> Int,
)
