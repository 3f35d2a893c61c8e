package to.raldeto.lattice.engine

/**
 * Per-task policy for one adaptive round, bundled as one value. Function-typed (non-`data`).
 *
 * @param grid level grid for a given frame duration
 * @param startLevel first working-staircase level
 * @param harderIsUp whether increasing the level makes the task harder
 * @param downRule staircase down rule
 * @param counts slot counts for the round
 * @param checkLevel level used for the check slots
 * @param practiceLevels fixed practice levels
 * @param itiMs inter-trial interval range
 * @param plan optional builder for the slot plan
 * @param params build one interval's trial parameters for this task
 * @param correct judge a response against an interval's parameters
 */
public class AfcRoundSpec(
    val grid: (Double) -> List<Double>,
    val startLevel: Double,
    val harderIsUp: Boolean,
    val downRule: Int,
    val counts: AfcCounts,
    val checkLevel: Double,
    val practiceLevels: List<Double>,
    val itiMs: ItiRange,
    val plan: ((String) -> List<AfcPlanSlot>)? = null,
    val params: (Double, AfcSlotKind, String, Int?, Double, Map<String, JSONValue>?) -> TrialParams,
    val correct: (TrialParams, TrialResponse) -> Boolean?,
)
