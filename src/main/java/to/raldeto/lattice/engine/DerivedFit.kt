/*
 * Groups a posterior result, a joint posterior, and a derived result that may be null.
 */
package to.raldeto.lattice.engine

class DerivedFit(
    val posterior: PosteriorResult,
    val joint: JointPosterior,
    val derived: DerivedResult?
)
