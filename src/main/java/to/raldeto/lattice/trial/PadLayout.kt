package to.raldeto.lattice.trial

/**
 * What is drawn for the response step.
 */
sealed interface PadLayout {
    /**
     * Nothing is drawn for the response step. Every other layout carries its own pad labels or
     * prompt.
     */
    data object None : PadLayout
    /** Full-stage tap zone with a [prompt]. */
    data class TapAnywhere(val prompt: String) : PadLayout
    /** Horizontal row of labeled pads. */
    data class Row(val specs: List<PadSpec>) : PadLayout
    /** Keypad of labeled pads with the given number of [columns] and [height]. */
    data class Keypad(val specs: List<PadSpec>, val columns: Int, val height: Double) : PadLayout
    /** Target zones at explicit rects, with a [prompt]. */
    data class Targets(val items: List<Pair<PadSpec, DpRect>>, val prompt: String) : PadLayout
}
