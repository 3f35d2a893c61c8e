package to.raldeto.lattice.engine

/** Result of the sanity gate. */
data class SanityGate(
    val sanityMiss: Boolean,
    val invalid: Boolean,
)
