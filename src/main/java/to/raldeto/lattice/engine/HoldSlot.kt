/*
 * Immutable value holding a slot kind, a nullable number, a flag and a seed.
 */
package to.raldeto.lattice.engine

data class HoldSlot(
    val kind: HoldSlotKind,
    val n: Int?,
    val change: Boolean,
    val seed: String,
)
