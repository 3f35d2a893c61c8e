package to.raldeto.lattice.engine

/**
 * Internal, so the scoring code in this module can use it.
 */
internal class BlinkTrial(
    val t: TrialRecord,
    val p: BlinkParams,
    val r: BlinkResponse
)
