package to.raldeto.lattice.engine

/**
 * Blink depth of a baseline and a post session, and the change between them.
 */
class BlinkSessionComparison(
    val baselineDepth: DifferenceEstimate,
    val postDepth: DifferenceEstimate,
    val change: DifferenceEstimate,
)
