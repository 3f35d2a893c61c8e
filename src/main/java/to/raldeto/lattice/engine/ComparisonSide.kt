/*
 * Bundles one side's label, session and round counts, and a nullable estimate.
 */
package to.raldeto.lattice.engine

class ComparisonSide(
    val label: TLabel,
    val sessions: Int,
    val rounds: Int,
    val estimate: PooledEstimate?
)
