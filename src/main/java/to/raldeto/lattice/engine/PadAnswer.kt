/*
 * Pairs an answer string with its perfMs reading and InputMethod.
 */
package to.raldeto.lattice.engine

data class PadAnswer(val value: String, val perfMs: Double, val inputMethod: InputMethod)
