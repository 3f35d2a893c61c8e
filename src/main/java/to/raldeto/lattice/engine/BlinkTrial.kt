package to.raldeto.lattice.engine

/**
 * Private, so only code in this file can use it.
 */
private class BlinkTrial(
    val t: TrialRecord,
    val p: BlinkParams,
    val r: BlinkResponse
)
