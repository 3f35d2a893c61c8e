package to.raldeto.lattice.engine

/**
 * Hold's [RoundController]: the staircase and the round's slot plan. Each slot
 * is served as a trial plan whose stimuli derive from the slot seed, and each
 * scored staircase result is folded back into the staircase.
 *
 * `startN` reads the pooled history (outside practice); the whole slot plan
 * derives from `ctx.seed`.
 */
public class HoldRoundController(ctx: PlanContext) : RoundController {

    private val roundSeed: String = ctx.seed

    /** Start N: 3 in practice, otherwise derived from the pooled median. */
    public val startN: Int = if (ctx.practice) 3 else nextHoldStartN(ctx.pooled?.median)

    /** The round's staircase over [Hold.grid], starting at [startN]. */
    public val staircase: GridStaircase =
        GridStaircase(StaircaseConfig(
            Hold.grid,
            Hold.grid.indexOf(startN.toDouble()),
            1, 2, 1, 1,
            1, 1,
        ))

    private val frameMs: Double = ctx.device.frameMs
    private val _slots: MutableList<HoldSlot> =
        (if (ctx.practice) holdPracticeSlots(ctx.seed) else planHoldRound(ctx.seed)).toMutableList()

    /** The round's slot plan in presentation order. */
    public val slots: List<HoldSlot> get() = _slots

    private var _replacements: Int = 0
    /** Replacements appended so far (capped at 2). */
    public val replacements: Int get() = _replacements

    /** The staircase level of each scored staircase trial, in order. */
    private val _staircaseHistory: MutableList<Double> = mutableListOf()
    public val staircaseHistory: List<Double> get() = _staircaseHistory

    /** Current slot count — the fixed plan plus any replacements appended. */
    override val totalTrials: Int get() = _slots.size

    /** Replacement policy: appends a copy of slot [index] with a fresh seed, at most 2 in total. */
    override fun appendReplacement(index: Int): Boolean {
        // An index past the end is refused with false rather than thrown.
        if (index >= _slots.size) return false
        if (_replacements >= maxReplacements) return false
        _replacements += 1
        // The suffix is the slot count before the add, which is the new slot's own index. With 10
        // planned slots the first replacement gets "$roundSeed:10" and the second ":11", so the
        // two replacements never share a seed.
        _slots.add(_slots[index].copy(seed = "$roundSeed:${_slots.size}"))
        return true
    }

    /**
     * Serve slot [index] as a trial plan: a staircase slot asks the staircase
     * for its current N; a fixed slot carries its own. The render seed is the
     * slot seed itself.
     */
    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        // A staircase slot reads the level when it is served, so its N depends on every update
        // folded in by earlier afterTrial calls. Serve and score in order.
        val n = if (slot.kind == HoldSlotKind.STAIRCASE) staircase.current.toInt()
                else (slot.n ?: error("slot $index (${slot.kind.rawValue}) has no N"))
        val colors = holdColors(slot.seed, n, slot.change)
        val params = HoldParams(
            n = n, change = slot.change, catchTrial = slot.kind == HoldSlotKind.CATCH,
            memoryFrames = framesFor(Hold.memoryMs, frameMs),
            retentionFrames = framesFor(Hold.retentionMs, frameMs),
            colors = colors.colors, changedIndex = colors.changedIndex,
            changedTo = colors.changedTo, positions = emptyList(),
            seed = slot.seed, seedUsed = slot.seed,
            regionPx = PxSize(0.0, 0.0), sidePx = 0.0,
        )
        return TrialPlan(index, slot.kind == HoldSlotKind.PRACTICE, Hold.itiMs, params)
    }

    /**
     * Charge a scored staircase trial to the staircase. Skipped: non-staircase
     * slots, invalid trials, and trials without a Hold response or without a
     * reported answer.
     */
    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        if (index >= _slots.size) return
        if (_slots[index].kind != HoldSlotKind.STAIRCASE) return
        if (!outcome.valid) return
        val hold = outcome.params.hold ?: return
        val reported = outcome.response.hold?.reported ?: return
        // Record the level this trial ran at, before update moves it.
        _staircaseHistory.add(staircase.current)
        // Correct means "different" was reported exactly when a change was shown. Any other
        // reported string counts as "same".
        staircase.update((reported == "different") == hold.change)
    }

    override fun flags(): Map<String, JSONValue> {
        val flags = mutableMapOf<String, JSONValue>()
        flags["staircaseStartN"] = JSONValue.num(startN)
        flags["reversals"] = JSONValue.num(staircase.reversals.size)
        flags["replacements"] = JSONValue.num(replacements)
        // Putting startN first keeps max() defined before any staircase trial is scored, and maxN
        // is never below startN.
        flags["maxN"] = JSONValue.num((listOf(startN.toDouble()) + staircaseHistory).max())
        return flags
    }
}
