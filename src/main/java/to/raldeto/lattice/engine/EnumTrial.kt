package to.raldeto.lattice.engine

/**
 * Private, so it is usable only inside this file.
 */
private class EnumTrial(val t: TrialRecord, val p: EnumParams, val r: EnumResponse)
