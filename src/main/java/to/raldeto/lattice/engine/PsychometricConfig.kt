/*
 * Bundles one mode's search grids, fixed lower asymptote, curve direction, optional threshold
 * prior and curve core for the posterior engine.
 */
package to.raldeto.lattice.engine

/**
 * Each grid must be non-empty or the posterior throws; a core's output is scaled as lower + (upper
 * − lower)·core.
 */
class PsychometricConfig(
    val thresholdGrid: List<Double>,
    val slopeGrid: List<Double>,
    val upperGrid: List<Double>,
    val lower: Double,
    val direction: Direction,
    val priorThreshold: ((Double) -> Double)? = null,
    val core: ((Double, Double, Double) -> Double)? = null,
)
