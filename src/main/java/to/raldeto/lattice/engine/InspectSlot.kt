package to.raldeto.lattice.engine

/**
 * One Inspect trial slot: its kind, optional practice duration, and seed.
 */
data class InspectSlot(
    val kind: InspectSlotKind,
    /** Practice duration, if any. */
    val practiceMs: Double?,
    /** Per-slot seed. */
    val seed: String
)
