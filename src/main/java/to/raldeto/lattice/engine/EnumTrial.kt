package to.raldeto.lattice.engine

/**
 * Internal, so the scoring code in this module can use it.
 */
internal class EnumTrial(val t: TrialRecord, val p: EnumParams, val r: EnumResponse)
