package to.raldeto.lattice.engine

/**
 * The slot list is built once here, from one of three sources in this order: practice levels, then
 * spec.plan, then planAfcRound counts. After that it only grows through appendReplacement.
 */
class AfcRoundController(private val spec: AfcRoundSpec, ctx: PlanContext) : RoundController {
    /** The level grid, built at this device's frame time. */
    val grid: List<Double>
    val staircase: GridStaircase
    /** Level where the staircase started (grid level nearest the pooled median or the spec's start level). */
    val startLevel: Double

    private val frameMs: Double = ctx.device.frameMs
    private val roundSeed = ctx.seed
    private val _slots = mutableListOf<Slot>()
    private val rng: Rng
    private val itis = mutableListOf<Double>()
    var replacements = 0
        private set

    val slots: List<Slot>
        get() = _slots

    init {
        grid = spec.grid(frameMs)
        // Start from the pooled median, unless there is none or this is practice.
        val gridMedian = ctx.pooled?.takeIf { !ctx.practice }?.median ?: spec.startLevel
        // A miss moves one step, both step sizes are 1. The step is 1 when spec.harderIsUp and -1
        // otherwise.
        staircase = GridStaircase(
            StaircaseConfig(
                grid = grid,
                startIndex = indexNearest(grid, gridMedian),
                yesStep = if (spec.harderIsUp) 1 else -1,
                yesCount = spec.downRule,
                noCount = 1,
                initialStepSize = 1,
                finalStepSize = 1,
                reversalsToShrink = 1,
            ),
        )
        // This is snapped to the grid, so it can differ from the median. A median of 47 on grid
        // [40, 50] starts at 50.
        startLevel = staircase.current

        val plan = spec.plan
        // Practice overrides any plan. Each practice slot has a fixed level and null attrs.
        if (ctx.practice) {
            spec.practiceLevels.forEachIndexed { i, lv ->
                _slots += Slot(AfcSlotKind.PRACTICE, lv, "${ctx.seed}:$i", null)
            }
        } else if (plan != null) {
            plan(ctx.seed).forEachIndexed { i, s ->
                _slots += Slot(
                    s.kind,
                    if (s.kind == AfcSlotKind.CHECK) spec.checkLevel else null,
                    "${ctx.seed}:$i",
                    s.attrs,
                )
            }
        } else {
            // Only CHECK slots get a level here. STAIRCASE slots keep null because nextTrial reads
            // the staircase instead.
            val kinds = planAfcRound(ctx.seed, spec.counts.stair, spec.counts.checks)
            kinds.forEachIndexed { i, kind ->
                _slots += Slot(
                    kind,
                    if (kind == AfcSlotKind.CHECK) spec.checkLevel else null,
                    "${ctx.seed}:$i",
                    null,
                )
            }
        }

        // Each slot gets one inter-trial interval, rounded with jsRound. The rng is seeded from
        // the round seed under "iti".
        rng = rngFromSeed(ctx.seed, "iti")
        repeat(_slots.size) { itis += jsRound(randUniform(rng, spec.itiMs.min, spec.itiMs.max)) }
    }

    override val totalTrials: Int
        get() = _slots.size

    /** Appends a copy of the slot at [index] with a fresh seed — at most twice. */
    override fun appendReplacement(index: Int): Boolean {
        // An index out of range returns false without using up one of the two replacements.
        if (index >= _slots.size || replacements >= maxReplacements) return false
        replacements++
        _slots += _slots[index].copy(seed = "$roundSeed:${_slots.size}")
        // This keeps itis the same length as _slots, since nextTrial indexes both lists. Draws
        // continue from the same rng, so replacement intervals depend on call order.
        itis += jsRound(randUniform(rng, spec.itiMs.min, spec.itiMs.max))
        return true
    }

    /**
     * Plans trial [index]: STAIRCASE slots take the staircase's current level
     * and index, other slots their fixed level.
     */
    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        val isStaircase = slot.kind == AfcSlotKind.STAIRCASE
        // Every non-STAIRCASE slot must have a level, and plan-built slots get one only when their
        // kind is CHECK.
        val level = if (isStaircase) staircase.current
        else checkNotNull(slot.level) { "slot $index (${slot.kind.rawValue}) has no level" }
        return TrialPlan(
            index = index, isPractice = slot.kind == AfcSlotKind.PRACTICE, itiMs = itis[index],
            params = spec.params(
                level, slot.kind, slot.seed, if (isStaircase) staircase.index else null,
                frameMs, slot.attrs,
            ),
        )
    }

    /** Only valid STAIRCASE trials move the staircase; CHECK/PRACTICE never alter it. */
    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        // Outcomes for unknown indices are ignored. When spec.correct returns null, the staircase
        // does not move.
        if (index < _slots.size && _slots[index].kind == AfcSlotKind.STAIRCASE && outcome.valid) {
            spec.correct(outcome.params, outcome.response)?.let { staircase.update(it) }
        }
    }

    override fun flags(): Map<String, JSONValue> = mapOf(
        "startLevel" to JSONValue.Num(startLevel),
        "reversals" to JSONValue.num(staircase.reversals.size),
        "replacements" to JSONValue.num(replacements),
        "grid" to JSONValue.nums(grid),
    )

    data class Slot(val kind: AfcSlotKind, val level: Double?, val seed: String, val attrs: Map<String, JSONValue>?)
}
