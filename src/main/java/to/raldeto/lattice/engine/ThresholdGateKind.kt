package to.raldeto.lattice.engine

/** Kind of threshold validity gate. */
enum class ThresholdGateKind {
    ROUNDS,
    CHECKS,
}
