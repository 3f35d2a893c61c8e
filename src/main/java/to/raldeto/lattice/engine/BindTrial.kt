package to.raldeto.lattice.engine

/** A Bind trial record together with its params and response. */
internal class BindTrial(
    val t: TrialRecord,
    val p: BindParams,
    val r: BindResponse,
)
