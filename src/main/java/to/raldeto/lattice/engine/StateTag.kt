/*
 * Fixed set of state labels, each carrying a hyphenated rawValue string.
 */
package to.raldeto.lattice.engine

enum class StateTag(val rawValue: String) {
    NO_CHANGE("no-change"),
    STATE_SHIFT("state-shift"),
    CANDIDATE_CHANGE("candidate-change"),
    INSUFFICIENT("insufficient"),
}
