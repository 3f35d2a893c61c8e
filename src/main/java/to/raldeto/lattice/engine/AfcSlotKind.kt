package to.raldeto.lattice.engine

/** The kinds of slots in an adaptive round's plan. */
public enum class AfcSlotKind(val rawValue: String) {
    STAIRCASE("staircase"), CHECK("check"), PRACTICE("practice");

    public companion object {
        /**
         * Returns null for any unmatched string; the match is exact and case-sensitive.
         */
        fun fromRawValue(raw: String): AfcSlotKind? = AfcSlotKind.entries.find { it.rawValue == raw }
    }
}
