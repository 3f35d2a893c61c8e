package to.raldeto.lattice.engine

/** This params as a [TraceParams], or null. Sugar for `this as? TraceParams`. */
val TrialParams.trace: TraceParams? get() = this as? TraceParams

/** This response as a [TraceResponse], or null. Sugar for `this as? TraceResponse`. */
val TrialResponse.trace: TraceResponse? get() = this as? TraceResponse
