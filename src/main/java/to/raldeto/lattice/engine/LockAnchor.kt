/*
 * Immutable value with equality over two Doubles, targetRounds and simVersion.
 */
package to.raldeto.lattice.engine

data class LockAnchor(
    val w0: Double,
    val wT: Double,
    val targetRounds: Int,
    val simVersion: String,
)
