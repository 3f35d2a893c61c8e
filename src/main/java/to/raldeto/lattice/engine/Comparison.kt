/*
 * Models comparing an earlier and a later side as a closed set of three outcomes, each exposing
 * both sides.
 */
package to.raldeto.lattice.engine

/**
 * Two slices compared.
 */
sealed interface Comparison {
    val earlier: ComparisonSide
    val later: ComparisonSide

    /**
     * Only this outcome carries a DifferenceSummary, so a `when` over Comparison must match Ok to
     * read one.
     */
    class Ok(
        override val earlier: ComparisonSide,
        override val later: ComparisonSide,
        val diff: DifferenceSummary
    ) : Comparison

    class NotEnough(
        override val earlier: ComparisonSide,
        override val later: ComparisonSide
    ) : Comparison

    class Mismatch(
        override val earlier: ComparisonSide,
        override val later: ComparisonSide
    ) : Comparison
}
