package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/** Number of trials and how many of them were correct. */
@Serializable
data class Tally(val n: Int, val correct: Int)
