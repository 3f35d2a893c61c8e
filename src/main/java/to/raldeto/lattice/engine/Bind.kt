/*
 * Bind holds the fixed settings and seeded generators for a colour–shape binding change-detection
 * task, including display colours, phase durations, set size, round count, validity limits and
 * scoring types. planRound turns a round seed into an ordered list of trial kinds, and each slot
 * has its own seed. generateTrial uses that slot's seed, kind and screen positions to build a
 * memory array and a test array, which may differ. Rounds are planned first, and each slot's seed
 * and kind are then passed to generateTrial.
 */
package to.raldeto.lattice.engine

object Bind {

    const val foreground = "#ffffff"
    const val background = "#808080"

    const val fixationLineWidthPx = 2.0
    const val squareFrac = 0.045

    /**
     * Phase durations are in milliseconds.
     */
    const val fixationMs = 500.0
    const val memoryMs = 150.0
    const val retentionMs = 900.0
    const val revealMs = 1_000.0
    const val itiMs = 400.0

    const val responseTimeoutMs = 3_000.0

    const val setSize = 4
    const val targetRounds = 10

    enum class Frame { MEMORY, BLANK, HOLD }

    val colors = listOf("red", "green", "blue", "yellow", "magenta", "cyan", "orange", "white")
    val shapes = listOf("circle", "square", "triangle", "diamond", "cross", "star")

    data class Geometry(val region: PxSize, val side: Double)

    data class Placed(val points: List<XY>, val seedUsed: String)

    interface PathOp {
        data class Move(val x: Double, val y: Double) : PathOp
        data class Line(val x: Double, val y: Double) : PathOp
        data class Arc(val x: Double, val y: Double, val r: Double, val start: Double, val end: Double) : PathOp
        data class Rect(val x: Double, val y: Double, val w: Double, val h: Double) : PathOp
        data object Close : PathOp
    }

    data class Counts(val same: Int, val feature: Int, val swap: Int, val check: Int)
    /**
     * Each round has 3 same, 3 feature and 3 swap trials plus one check trial, so planRound
     * returns 10 slots.
     */
    val counts = Counts(same = 3, feature = 3, swap = 3, check = 1)

    val kinds = listOf("same", "feature", "swap", "check-same", "check-change")
    /**
     * These are the kinds for which generateTrial returns changed = true.
     */
    val changedKinds = setOf("feature", "swap", "check-change")
    fun isCheck(kind: String) = kind.startsWith("check")

    val practiceKinds = listOf("same", "feature", "swap")

    data class PlanSlot(val index: Int, val kind: String, val seed: String)

    fun planRound(roundSeed: String, parity: Int): List<PlanSlot> {
        /**
         * The ":plan" suffix keeps this random stream apart from the per-trial seeds
         * "$roundSeed:0", "$roundSeed:1" and so on.
         */
        val rand = rngFromSeed("$roundSeed:plan")
        val seq = buildList {
            repeat(counts.same) { add("same") }
            repeat(counts.feature) { add("feature") }
            repeat(counts.swap) { add("swap") }
        }.let { shuffled(rand, it) }.toMutableList()

        /**
         * Even parity gives a check trial with no change, and any other parity gives a changed
         * one.
         */
        val check = if (parity == 0) "check-same" else "check-change"
        /**
         * A lower bound of 1 keeps the check trial out of the first slot, and inserting it shifts
         * the later kinds back by one.
         */
        seq.add(randInt(rand, 1, seq.size), check)

        return seq.mapIndexed { i, kind -> PlanSlot(i, kind, "$roundSeed:$i") }
    }

    data class Stim(val memory: List<BindItem>, val test: List<BindItem>, val changed: Boolean)

    fun generateTrial(seed: String, kind: String, positions: List<XY>): Stim {
        val rand = rngFromSeed(seed)
        /**
         * Check trials show a single item, and all other kinds show setSize items.
         */
        val n = if (isCheck(kind)) 1 else setSize

        val colorsN = shuffled(rand, colors)
        val shapesN = shuffled(rand, shapes)
        /**
         * Colours and shapes come from separately shuffled lists, so no two items share a colour
         * or a shape.
         */
        val memory = positions.take(n).mapIndexed { i, p -> BindItem(p.x, p.y, colorsN[i], shapesN[i]) }
        /**
         * The test array starts as a copy of the memory items, and only the branch below alters
         * it.
         */
        val test = memory.toMutableList()

        val changed = when (kind) {
            "same" -> false
            "swap" -> {
                val a = randInt(rand, 0, n - 1)
                var b = a
                // The loop redraws until b differs from a, so two distinct items trade colours.
                while (b == a) b = randInt(rand, 0, n - 1)
                val swapped = test[a].color
                test[a] = test[a].copy(color = test[b].color)
                test[b] = test[b].copy(color = swapped)
                true
            }

            "feature", "check-change" -> {
                val idx = randInt(rand, 0, n - 1)
                // A one-item display always changes colour.
                val changeColor = rand() < 0.5 || n == 1
                if (changeColor) {
                    // Memory used colours 0..n-1, so colorsN[n] is a colour not on screen. For
                    // example, with n = 4 it is the fifth shuffled colour.
                    test[idx] = test[idx].copy(color = colorsN[n])
                } else {
                    // This picks the first shape after the ones in use, stepping past the item's
                    // own shape and wrapping modulo the six shapes.
                    var pick = (shapesN[n % shapesN.size] == memory[idx].shape)
                        .let { if (it) n + 1 else n } % shapesN.size
                    test[idx] = test[idx].copy(shape = shapesN[pick])
                }
                true
            }

            else -> false
        }
        return Stim(memory, test, changed)
    }

    data class ValidityRules(
        val maxInvalidTrials: Int,
        val checkWindow: Int,
        val checkMissesToVoid: Int,
        val faWindow: Int,
        val maxFalseAlarmRate: Double,
    )

    val validity = ValidityRules(
        maxInvalidTrials = 2,
        checkWindow = 3,
        checkMissesToVoid = 2,
        faWindow = 9,
        maxFalseAlarmRate = 0.35,
    )

    data class TrialForScore(val kind: String, val saidChanged: Boolean?, val roundsAgo: Int, val valid: Boolean)

    class Score(
        val hitFeature: RateEstimate,
        val hitSwap: RateEstimate,
        val falseAlarm: RateEstimate,
        val cost: DifferenceEstimate,
        val settled: Boolean,
    )

    interface SimAct {
        data class Answer(val saidChanged: Boolean) : SimAct
        data object Timeout : SimAct
        data object Dropped : SimAct
    }

    /**
     * The keys match the colors list, so every generated colour has a hex value.
     */
    val colorHex: Map<String, String> = mapOf(
        "red" to "#ff2020",
        "green" to "#20c020",
        "blue" to "#2040ff",
        "yellow" to "#ffff00",
        "magenta" to "#ff20ff",
        "cyan" to "#00e0e0",
        "orange" to "#ff8c00",
        "white" to "#ffffff",
    )

    const val padKind = "hold"

    val timingReasons = listOf("dropped-frame", "timeout")

    const val needsAudio = false

    const val burnInRounds = 2
}

/** Shared instance of the binding mode. */
val bindMode: BindMode = BindMode()
