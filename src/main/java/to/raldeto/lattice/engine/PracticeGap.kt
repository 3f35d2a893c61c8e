package to.raldeto.lattice.engine

/** Practice gap kind, with its raw string value. */
enum class PracticeGap(val rawValue: String) {
    /**
     * Each raw value is the constant's name in lower case.
     */
    EASY("easy"), STANDARD("standard"), NONE("none")
}
