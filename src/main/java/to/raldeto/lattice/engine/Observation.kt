package to.raldeto.lattice.engine

/**
 * One yes/no trial: stimulus strength x, observer response, trial weight.
 */
data class Observation(val x: Double, val yes: Boolean, val weight: Double = 1.0)
