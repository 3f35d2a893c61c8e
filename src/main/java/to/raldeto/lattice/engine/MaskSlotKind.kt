package to.raldeto.lattice.engine

/** What a [MaskSlot] plans: a staircase, a check, or a practice trial. */
enum class MaskSlotKind(val rawValue: String) { STAIRCASE("staircase"), CHECK("check"), PRACTICE("practice") }
