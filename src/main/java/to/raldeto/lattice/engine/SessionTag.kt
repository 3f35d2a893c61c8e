package to.raldeto.lattice.engine

/** The session-level tag, with the typed detail carried alongside. */
data class SessionTag(
    val tag: StateTag?,
    val detail: StateTagDetail?,
)
