/*
 * Plans one mask round by walking a fixed slot list by index, using practice slots or a planned
 * round depending on ctx.practice. Staircase slots take their trail from a GridStaircase over a
 * frame-aligned grid, and every other slot must carry its own trail. nextTrial and afterTrial
 * share the staircase state, so afterTrial for a staircase slot has to run before the next
 * staircase slot is planned. appendReplacement copies an existing slot to the end of the list,
 * which raises totalTrials.
 */
package to.raldeto.lattice.engine

class MaskRoundController(ctx: PlanContext) : RoundController {
    val grid: List<Double> = buildTrailGrid(ctx.device.frameMs)
    val staircase: GridStaircase
    val startMs: Double
    private val roundSeed: String = ctx.seed
    private val frameMs: Double = ctx.device.frameMs
    private val _slots = (if (ctx.practice) maskPracticeSlots(ctx.seed) else planMaskRound(ctx.seed)).toMutableList()
    val slots: List<MaskSlot> get() = _slots
    var replacements = 0
        private set

    init {
        // Non-practice rounds with a pooled estimate start at its median; otherwise they start at
        // Mask.startTrailMs, snapped to the nearest grid point.
        val median = if (ctx.pooled != null && !ctx.practice) ctx.pooled.median else Mask.startTrailMs
        staircase = GridStaircase(
            StaircaseConfig(
                grid = grid, startIndex = indexNearest(grid, median),
                yesStep = 1, yesCount = 2, noCount = 1, reversalsToShrink = 1, initialStepSize = 1, finalStepSize = 1
            )
        )
        startMs = staircase.current
    }

    override val totalTrials get() = _slots.size

    override fun appendReplacement(index: Int): Boolean {
        // Rejects an out-of-range index, and stops adding once Mask.maxReplacementsPerRound copies
        // exist for the round.
        if (index >= _slots.size || replacements >= Mask.maxReplacementsPerRound) return false
        replacements += 1
        // The copy's seed is the round seed plus the new slot's position, e.g. "s:24" when 24
        // slots exist, so maskLayout gives it a fresh layout.
        _slots.add(_slots[index].copy(seed = "${roundSeed}:${_slots.size}"))
        return true
    }

    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        val adaptive = slot.kind == MaskSlotKind.STAIRCASE
        val trailMs = if (adaptive) staircase.current
        else checkNotNull(slot.trailMs) { "slot $index (${slot.kind.rawValue}) has no trail" }
        // The trail is quantised to whole frames and back, e.g. 50 ms at 16.667 ms per frame gives
        // 3 frames and trailMs 50.001, so params match what a frame count can show.
        val frames = jsRound(trailMs / frameMs).toInt()
        val layout = maskLayout(slot.seed)
        val params = OsmParams(
            trailFrames = frames, trailMs = toFixed(frames * frameMs, 3),
            ringFrames = framesFor(Mask.ringExposureMs, frameMs),
            isCheck = slot.kind == MaskSlotKind.CHECK,
            isStaircase = adaptive, staircaseIndex = if (adaptive) staircase.index else null,
            targetIndex = layout.targetIndex, gaps = layout.gaps, rotationDeg = layout.rotationDeg,
            seed = slot.seed
        )
        return TrialPlan(
            index = index, isPractice = slot.kind == MaskSlotKind.PRACTICE,
            itiMs = Mask.itiMs, params = params
        )
    }

    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        // Only valid, answered staircase trials move the staircase.
        if (index >= _slots.size || _slots[index].kind != MaskSlotKind.STAIRCASE || !outcome.valid) return
        val p = outcome.params.osm ?: return
        val reported = outcome.response.osm?.reported ?: return
        // Correctness is judged as in osmCorrect, by comparing the report with the target gap.
        staircase.update(reported == p.gaps[p.targetIndex])
    }

    override fun flags() = mapOf<String, JSONValue>(
        "staircaseStartMs" to JSONValue.num(startMs),
        "reversals" to JSONValue.num(staircase.reversals.size),
        "replacements" to JSONValue.num(replacements),
        "grid" to JSONValue.nums(grid)
    )
}
