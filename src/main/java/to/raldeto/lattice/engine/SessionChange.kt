package to.raldeto.lattice.engine

/** Cross-session change: where this session sits vs the prior session + the user's state. */
data class SessionChange(
    val tag: StateTag,                 // contextualized label
    val srtRel: Double?,               // relative change vs prior session; nullable
    val moved: List<ModeId>,           // modes that moved vs prior session
)
