/*
 * Holds the timing, layout, staircase and model settings for a task that shows eight digits from a
 * fixed pool, then cues one position. It also builds each trial's digits and cued position from a
 * seed. Delay levels come from snapping the target delays to the display's frame duration. The
 * other Trace files read these values to build the round spec, validation and scoring.
 */
package to.raldeto.lattice.engine

object Trace {
    /**
     * Eight single-character strings. generateTrial picks from them by index, so every digit in a
     * trial comes from this pool.
     */
    val digits = "23456789".map { it.toString() }

    data class Rect(val x: Double, val y: Double, val w: Double, val h: Double)

    data class Decay(
        val tauMin: Double,
        val tauMax: Double,
        val tauStep: Double,
        val plateaus: List<Double>,
        val p0s: List<Double>,
    )

    data class DecayPair(val plateau: Double, val p0: Double)

    enum class Model(val rawValue: String) {
        EXP_DECAY("exp-decay"),
        LOGISTIC("logistic"),
    }

    val model = Model.EXP_DECAY
    const val startMs = 150.0

    const val rows = 2
    const val cols = 4
    const val rowPitch = 2.4
    const val colPitch = 2.0

    const val background = "#202020"
    const val foreground = "#ffffff"
    const val barThicknessPx = 3.0
    const val barGap = 0.35
    const val digitHeightFrac = 0.05

    const val arrayMs = 50.0
    const val cueMs = 100.0
    const val fixationMs = 500.0
    const val revealMs = 1000.0
    const val checkDelayMs = 0.0
    const val responseEnableMs = 250.0
    const val responseAfterEndMs = 100.0
    const val responseTimeoutMs = 3000.0
    const val itiMs = 400.0

    /**
     * delayGrid passes these targets, with the frame duration, to frameGrid to get the delay
     * levels the staircase can use.
     */
    val delayTargetsMs = listOf(0.0, 50.0, 100.0, 150.0, 200.0, 300.0, 400.0, 600.0, 800.0)

    data class Counts(val stair: Int, val check: Int)

    /**
     * Each round has 8 staircase trials and 2 check trials, 10 in all, which TraceMode reports as
     * trialsPerRound.
     */
    val counts = Counts(stair = 8, check = 2)
    const val reportAt = 0.75
    const val targetRounds = 6
    const val burnInRounds = 2

    data class Stim(val digits: List<String>, val cued: Int)

    enum class Frame {
        DIGITS,
        BLANK,
        CUE,
        HOLD,
    }

    val posterior = PsychometricConfig(
        gridRange(0.0, 1000.0, 5.0),
        listOf(20.0, 40.0, 70.0, 120.0, 200.0),
        listOf(0.85, 0.92, 0.97),
        0.125,
        Direction.DECREASING,
    )

    val family = ThresholdFamilyConfig(posterior, reportAt, targetRounds, 0.6)
    val decay = Decay(
        tauMin = 10.0,
        tauMax = 1500.0,
        tauStep = 10.0,
        plateaus = listOf(0.125, 0.25, 0.35, 0.45, 0.55, 0.65),
        p0s = listOf(0.80, 0.87, 0.93, 0.98),
    )

    const val needsAudio = false
    const val padKind = "blink"
    val practiceDelayMs = listOf(0.0, 0.0, 100.0)
    /**
     * Passed both to the round spec and to validateThreshold, so the staircase and the validity
     * check use the same value.
     */
    const val downRule = 2
    const val maxInvalidTrials = 2
    val timingReasons = listOf("dropped-frame", "timeout")

    fun delayGrid(frameMs: Double): List<Double> = frameGrid(delayTargetsMs, frameMs)

    /**
     * Positions are treated as a row-major 2×4 array: index i is column i % 4 and row i / 4. For
     * example, i = 5 is compared with list[4] on its left and list[1] above it. Column 0 has no
     * left neighbour and the first row has no neighbour above.
     */
    fun generateTrial(seed: String): Stim {
        val rng = rngFromSeed(seed)
        val list = mutableListOf<String>()
        for (i in 0 until 8) {
            var digit: String
            var guard = 0
            // Redraw (up to 50 times) while the digit repeats its left neighbour in the row or the one above it
            do {
                digit = digits[randInt(rng, 0, digits.size - 1)]
                guard += 1
            } while (guard <= 50 &&
                ((i % 4 != 0 && digit == list[i - 1]) || (i >= 4 && digit == list[i - 4]))
            )
            list += digit
        }
        // The cued value is a position in the eight-digit list, drawn from the same generator
        // after the digits.
        return Stim(list, randInt(rng, 0, 7))
    }

    /**
     * TraceMode.comparisonKey uses this, so rounds are grouped by Merge.panelKey.
     */
    fun panelKey(round: RoundRecord): String =
        Merge.panelKey(round)
}
