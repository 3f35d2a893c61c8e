package to.raldeto.lattice.engine

/** Working memory task constants. */
object Hold {
    const val foreground: String = "#ffffff"
    const val background: String = "#808080"

    // ---- Trial structure ----
    const val trialsPerRound: Int = 10
    const val burnInRounds: Int = 2
    const val fixationMs: Double = 500.0
    /** Memory display duration (ms). */
    const val memoryMs: Double = 150.0
    /**
     * Fixation, memory and retention together last 500 + 150 + 900 = 1550 ms.
     */
    const val retentionMs: Double = 900.0
    const val itiMs: Double = 400.0

    // ---- N model + trial-type ----
    const val nMin: Int = 2
    /**
     * Set sizes 2 through 12 give grid 11 entries.
     */
    const val nMax: Int = 12
    /**
     * With the eight palette colors, two per color allows up to 16 items, which covers nMax = 12.
     */
    const val maxPerColor: Int = 2
    const val catchTrials: Int = 2

    // ---- Adaptive staircase ----
    object Staircase {
        const val upRule: Int = 1
        const val downRule: Int = 2
        const val firstRoundStartN: Int = 3

        /** Start-N clamp window (lo, hi) for later rounds. */
        val laterStartClamp: Clamp = Clamp(3, 10)
    }

    data class Clamp(val lo: Int, val hi: Int)

    // ---- Display & motor ----
    const val fixationClearanceSides: Double = 1.5
    const val minSpacingSides: Double = 2.5
    const val sideFrac: Double = 0.045
    const val placeMaxRetries: Int = 20
    const val placeMaxAttempts: Int = 400

    /** Memory-array region size: fractions of viewport width / height, width capped
     *  at [regionMaxWPx]. */
    const val regionWFracVw: Double = 0.6
    const val regionHFracSvh: Double = 0.5
    /**
     * Width is 0.6 × viewport width with this cap, so the cap applies above about 933 px; a 1200
     * px viewport gives 720, limited to 560.
     */
    const val regionMaxWPx: Double = 560.0

    // ---- Input handling ----
    const val maxInvalidTrials: Int = 2

    /** Test response timeout (ms). */
    const val testTimeoutMs: Double = 3000.0
    val timingReasons: List<String> = listOf("dropped-frame", "timeout")

    // ---- Practice ----
    val practiceSlots: List<PracticeSlot> = listOf(
        PracticeSlot(n = 2, change = false),
        PracticeSlot(n = 2, change = true),
        PracticeSlot(n = 3, change = true),
    )
    /** Practice cue-reveal duration (ms). */
    const val practiceRevealMs: Double = 900.0

    data class PracticeSlot(val n: Int, val change: Boolean)

    // ---- Feedback & progress ----
    enum class PracticeNote { CHANGED, SAME }

    // ---- Frame phases ----
    enum class FrameOp { MEMORY, RETENTION, KEEP }

    // ---- Posterior ----
    object Posterior {
        /**
         * Spanning kMin to kMax at this step is (8.0 − 0.5) / 0.05 = 150 steps.
         */
        const val kStep: Double = 0.05
        val sharpness: List<Double> = listOf(4.0, 8.0, 32.0)
        val uppers: List<Double> = listOf(0.95, 0.98, 0.995)
        const val lower: Double = 0.5
        const val kMin: Double = 0.5
        const val kMax: Double = 8.0
        const val reportAt: Double = 0.75
    }

    // ---- Render ----
    /** The fixed palette the memory items are drawn from. */
    val palette: List<String> = listOf(
        "#ff2020", // 0 Red
        "#20c020", // 1 Green
        "#2040ff", // 2 Blue
        "#ffff00", // 3 Yellow
        "#ff20ff", // 4 Magenta
        "#00e0e0", // 5 Cyan
        "#000000", // 6 Black
        "#ffffff", // 7 White
    )

    /** Set sizes nMin..nMax as doubles. */
    val grid: List<Double> = (nMin..nMax).map { it.toDouble() }
}
