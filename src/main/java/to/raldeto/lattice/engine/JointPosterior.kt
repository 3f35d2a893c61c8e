package to.raldeto.lattice.engine

/** A flat joint posterior grid with its dimensions and sample counts. */
class JointPosterior(val post: DoubleArray, val nT: Int, val nS: Int, val nU: Int, val effectiveN: Double, val nObs: Int)
