package to.raldeto.lattice.engine

/** Full-run result: the finalized round, its trial records and its flags. */
class SimRound(
    val finalized: FinalizedRound,
    val trials: List<TrialRecord>,
    val flags: Map<String, JSONValue>,
)
