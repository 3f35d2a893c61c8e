package to.raldeto.lattice.engine

// Shared staircase step rule: grid of Δ values, start position, step sizes and the reversal count
// after which the step shrinks.
data class StaircaseConfig(
    val grid: List<Double>, val startIndex: Int, val yesStep: Int,
    val yesCount: Int, val noCount: Int, val initialStepSize: Int, val finalStepSize: Int,
    val reversalsToShrink: Int,
)
