package to.raldeto.lattice.engine

/** One trial's answer. */
data class MaskAnswer(val value: GapDirection, val perfMs: Double, val inputMethod: InputMethod)
