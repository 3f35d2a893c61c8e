/*
 * Three slot kinds, each carrying a lowercase string equal to its constant name.
 */
package to.raldeto.lattice.engine

enum class HoldSlotKind(val rawValue: String) {
    STAIRCASE("staircase"),
    CATCH("catch"),
    PRACTICE("practice"),
}
