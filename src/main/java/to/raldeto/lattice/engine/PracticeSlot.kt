package to.raldeto.lattice.engine

/** A condition paired with its practice gap. */
data class PracticeSlot(val condition: SifiSlot, val gap: PracticeGap)
