package to.raldeto.lattice.engine

/** Session-scoped view. [session] stores the session record; [display] is the estimate to show,
 *  null when there is nothing showable. */
class SessionPoint(
    val session: SessionRecord,
    /** rounds attempted / valid rounds kept -- the "valid/total" coverage readout. */
    val rounds: Int,
    val validRounds: Int,
    val at: String,
    val display: PooledEstimate?,
)
