package to.raldeto.lattice.engine

/** A trial record with its two-event condition and reported count. */
internal class TwoEventTrial(
    val t: TrialRecord,
    val condition: TwoEventCondition,
    /** The reported count (2 = two heard, 1 = one), or `null` if none. */
    val reported: Int?,
)
