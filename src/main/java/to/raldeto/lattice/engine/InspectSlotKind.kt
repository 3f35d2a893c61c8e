package to.raldeto.lattice.engine

/** The kind of an Inspect trial slot: staircase, catch, or practice. */
enum class InspectSlotKind(val rawValue: String) {
    /**
     * rawValue is separate from the constant name, so renaming a constant keeps its string.
     */
    STAIRCASE("staircase"),
    CATCH("catch"),
    PRACTICE("practice");
}
