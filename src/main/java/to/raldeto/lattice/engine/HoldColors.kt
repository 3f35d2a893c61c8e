package to.raldeto.lattice.engine

/** Colors of the memory items, plus the changed item's index and new color, if any. */
data class HoldColors(
    val colors: List<Int>,
    val changedIndex: Int?,
    val changedTo: Int?,
)
