package to.raldeto.lattice.engine

/** The per-trial layout: which slot holds the target, each ring's gap, the rotation. */
data class MaskLayout(val targetIndex: Int, val gaps: List<GapDirection>, val rotationDeg: Double)
