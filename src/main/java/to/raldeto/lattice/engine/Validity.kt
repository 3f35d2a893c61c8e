/*
 * Wraps a list of reasons; valid is true only when the list is empty.
 */
package to.raldeto.lattice.engine

data class Validity(
    val reasons: List<String>,
) {
    val valid: Boolean = reasons.isEmpty()
}
