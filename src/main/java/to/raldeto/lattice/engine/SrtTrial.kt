package to.raldeto.lattice.engine

/** One SRT trial paired with its response. */
private class SrtTrial(
	val t: TrialRecord,
	val r: SrtResponse,
)
