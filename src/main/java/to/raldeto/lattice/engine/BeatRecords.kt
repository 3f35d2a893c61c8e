package to.raldeto.lattice.engine

/** Beat's params view of [TrialParams], or null for another mode. */
val TrialParams.beat: BeatParams? get() = this as? BeatParams

/** Beat's response view of [TrialResponse], or null for another mode. */
val TrialResponse.beat: BeatResponse? get() = this as? BeatResponse
