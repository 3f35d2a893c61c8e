package to.raldeto.lattice.engine

/** One SRT trial paired with its response. */
internal class SrtTrial(
	val t: TrialRecord,
	val r: SrtResponse,
)
