/*
 * Plans sound-induced flash illusion trials and adapts their gap for one round. Construction fixes
 * the grid, the staircase start, the slot order and the inter-trial intervals from the seed.
 * nextTrial reads the slot and ITI at an index and picks a delta from the practice gap or the
 * slot. afterTrial feeds valid staircase responses back and tracks runs at the grid ends. flags
 * and sifiFlags report the start, reversal count, replacements, grid and first edge.
 */
package to.raldeto.lattice.engine

/** Sound-induced flash illusion round: the 1F2B staircase, the practice
 *  deck and the 3-consecutive-edge flag. */
class SifiRoundController(ctx: PlanContext) : RoundController {
    /** Shared staircase grid: ISI 25–233ms for the device frame. */
    val grid: List<Double> = buildDeltaGrid(ctx.device.frameMs, Sifi.deltaMinMs, Sifi.deltaMaxMs)
    /** Starting ISI: the pooled median outside practice, else 150ms,
     *  snapped to the grid. */
    val staircase: GridStaircase
    /**
     * Read right after the staircase is built, so later updates never change it.
     */
    val startMs: Double
    /**
     * Non-null only in practice, where it overrides the staircase logic in nextTrial.
     */
    private val practiceSlots: MutableList<PracticeSlot>?
    private val _slots: MutableList<SifiSlot>
    private val itis: MutableList<Double>
    var replacements = 0
        private set
    /**
     * A separate seed stream, so replacements do not shift the order or ITI draws.
     */
    private val replacementRng = rngFromSeed(ctx.seed, "replacement")
    // Practice deltas are taken from the grid.
    private val practiceDelta = grid[indexNearest(grid, Sifi.practiceDeltaMs)]
    private val practiceEasyDelta = grid[indexNearest(grid, Sifi.practiceEasyDeltaMs)]

    /**
     * The first edge kind seen three staircase trials in a row; once set it is never overwritten.
     */
    private var edge: SifiEdge? = null
    private var edgeKind: SifiEdge? = null
    private var edgeRun = 0

    init {
        // For example, a frameMs of 8.33 gives 16.67 / 8.33 ≈ 2, so the step is 2 indices.
        val stepIdx = coarseStepIndices(ctx.device.frameMs)
        val pooled = ctx.pooled
        val startTarget = if (pooled != null && !ctx.practice) pooled.median else Sifi.firstRoundStartMs
        staircase = GridStaircase(StaircaseConfig(
            grid, indexNearest(grid, startTarget), 1, 1, 1, stepIdx, 1, 1,
        ))
        startMs = staircase.current
        // Practice runs its fixed deck; the real run draws its order from the seed.
        practiceSlots = if (ctx.practice) buildPracticeSlots().toMutableList() else null
        _slots = (practiceSlots?.map { it.condition }
            ?: buildRoundSlots(rngFromSeed(ctx.seed, "order"))).toMutableList()
        // One ITI per slot, so the two lists share indices.
        itis = buildItis(rngFromSeed(ctx.seed, "iti"), _slots.size).toMutableList()
    }

    val slots: List<SifiSlot> get() = _slots
    override val totalTrials: Int get() = _slots.size

    override fun appendReplacement(index: Int): Boolean {
        // Returns false for an out-of-range index or when the cap is reached.
        if (index >= _slots.size || replacements >= maxReplacements) return false
        replacements += 1
        // Appends a copy of the slot at the end, and the practice and ITI lists grow with it, so
        // all lists keep the same length.
        _slots.add(_slots[index])
        practiceSlots?.let { it.add(it[index]) }
        itis.add(jsRound(randUniform(replacementRng, Sifi.itiMinMs, Sifi.itiMaxMs)))
        return true
    }

    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        val iti = itis[index]
        val params: TrialParams
        if (practiceSlots != null) {
            val gap = practiceSlots[index].gap
            val delta = when (gap) {
                PracticeGap.NONE -> 0.0
                PracticeGap.EASY -> practiceEasyDelta
                else -> practiceDelta
            }
            params = sifiParams(slot, delta, false, null)
        } else if (slot == SifiSlot.ONE_FLASH_TWO_BEEPS) {
            // Only these trials are flagged as staircase trials, so afterTrial moves the staircase
            // only after them.
            params = sifiParams(slot, staircase.current, true, staircase.index)
        } else if (slot == SifiSlot.TWO_FLASH_TWO_BEEPS) {
            // Control delta: the current step, raised to the first grid value of at least 66.5ms.
            val fixed = if (staircase.current >= Sifi.twoFlashClampMs) staircase.current
            else grid.firstOrNull { it >= Sifi.twoFlashClampMs } ?: staircase.current
            params = sifiParams(slot, fixed, false, null)
        } else {
            params = sifiParams(slot, 0.0, false, null)  // 1F1B filler
        }
        return TrialPlan(index, practiceSlots != null, iti, params)
    }

    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        val params = outcome.params.sifi ?: return
        if (!params.isStaircase) return
        val stepIdx = params.staircaseIndex
        // The index recorded at plan time, before this trial's update.
        val atFloor = stepIdx == 0
        val atCeiling = stepIdx == grid.size - 1
        val kind = when {
            atFloor -> SifiEdge.FLOOR
            atCeiling -> SifiEdge.CEILING
            else -> null
        }
        // For example, floor, floor, floor gives a run of 3; a middle step resets the run to 0.
        if (kind != null && kind == edgeKind) {
            edgeRun += 1
        } else {
            edgeKind = kind
            edgeRun = if (kind == null) 0 else 1
        }
        if (edgeRun >= 3 && edge == null) edge = edgeKind
        val resp = outcome.response.sifi
        val reported = resp?.reported
        // An invalid or missing response leaves the staircase unmoved but still counts toward the
        // edge run; a report of 2 flashes passes true.
        if (outcome.valid && reported != null) {
            staircase.update(reported == 2)
        }
    }

    fun sifiFlags(): SifiFlags = SifiFlags(edge, startMs, staircase.reversals.size,
        replacements, grid)

    override fun flags(): Map<String, JSONValue> = buildMap {
        put("staircaseStartMs", JSONValue.Num(startMs))
        put("reversals", JSONValue.num(staircase.reversals.size))
        put("replacements", JSONValue.num(replacements))
        put("grid", JSONValue.nums(grid))
        // The key is written only once an edge has been flagged.
        edge?.let { put("staircaseEdge", JSONValue.Str(it.rawValue)) }
    }
}
