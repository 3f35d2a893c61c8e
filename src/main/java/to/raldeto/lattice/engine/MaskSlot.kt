package to.raldeto.lattice.engine

/** A planned trial. */
data class MaskSlot(val kind: MaskSlotKind, val trailMs: Double?, val seed: String)
