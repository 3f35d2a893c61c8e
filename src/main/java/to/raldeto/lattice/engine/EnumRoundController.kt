/*
 * Plans and steers one dot-count round. Init picks the start N, builds a grid staircase and builds
 * the slot list for a beginner, practice or planned round. nextTrial turns a slot into EnumParams,
 * taking N from the staircase for staircase and beginner slots and from the slot otherwise.
 * afterTrial feeds valid, answered outcomes of those slots back into the staircase, so the
 * staircase N follows answers only when each afterTrial runs before the next nextTrial.
 * appendReplacement adds capped copies of slots with fresh seeds.
 */
package to.raldeto.lattice.engine

/**
 * Stateful RoundController for the dot-count enumeration task. Staircase and
 * beginner slots follow a grid staircase; the slot list only grows by capped
 * replacement appends.
 */
class EnumRoundController(ctx: PlanContext) : RoundController {
    val beginner: Boolean = ctx.variant == Count.Beginner.variant
    private val roundSeed: String = ctx.seed
    private val _slots: MutableList<Slot>

    /** First-trial staircase N. */
    val startN: Int

    val staircase: GridStaircase
    private val frameMs: Double = ctx.device.frameMs
    /**
     * Counts successful appendReplacement calls; once it reaches Count.maxReplacementTrials no
     * more slots are added.
     */
    var replacements = 0
        private set
    private val history = ArrayList<Double>()

    data class Slot(val kind: Count.SlotKind, val n: Int?, val seed: String)

    init {
        val grid = if (beginner) Count.beginnerGrid else Count.grid
        val prior = ctx.pooled
        // The branch order sets priority: beginner first, then practice, then a pooled prior
        // median, else the first-round default.
        startN = when {
            beginner -> Count.Beginner.startN
            ctx.practice -> Count.startN
            prior != null -> nextRoundStartN(prior.median)
            else -> Count.firstRoundStartN
        }
        staircase = GridStaircase(
            StaircaseConfig(
                grid = grid.map { it.toDouble() },
                startIndex = grid.indexOf(startN),
                yesStep = 1, yesCount = Count.downRule, noCount = Count.upRule,
                initialStepSize = 1, finalStepSize = 1, reversalsToShrink = 1,
            ),
        )
        // plan derives from, but never mutates, the round ctx
        _slots = when {
            // Seeds are the round seed plus the slot index, so slot 3 of seed "r" gets "r:3".
            beginner -> (0 until Count.Beginner.trials).map { Slot(Count.SlotKind.BEGINNER, null, "${ctx.seed}:$it") }
            ctx.practice -> Count.practiceNs.mapIndexed { i, n -> Slot(Count.SlotKind.PRACTICE, n, "${ctx.seed}:$i") }
            else -> Count.planRound(ctx.seed).map { Slot(it.kind, it.n, it.seed) }
        }.toMutableList()
    }

    /** Read-only view of the slots. */
    val slots: List<Slot> get() = _slots

    override val totalTrials: Int get() = _slots.size

    override fun appendReplacement(index: Int): Boolean {
        // Rejected calls leave the counter and the slot list unchanged.
        if (index >= _slots.size || replacements >= Count.maxReplacementTrials) return false
        replacements++
        val prior = _slots[index]
        // The size is read before the add, so the copy's seed carries its own new index; with 30
        // slots the copy gets ":30", matching the init scheme.
        _slots.add(Slot(prior.kind, prior.n, "$roundSeed:${_slots.size}"))
        return true
    }

    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        // The staircase level is read when the trial is planned, so it reflects every afterTrial
        // update made before this call.
        val n = if (slot.kind == Count.SlotKind.STAIRCASE || slot.kind == Count.SlotKind.BEGINNER) {
            staircase.current.toInt()
        } else {
            slot.n ?: error("slot $index (${slot.kind.rawValue}) has no n")
        }
        val beginnerTrial = slot.kind == Count.SlotKind.BEGINNER
        val p = EnumParams(
            n = n,
            exposureFrames = framesFor(if (beginnerTrial) Count.Beginner.exposureTargetMs else Count.exposureTargetMs, frameMs),
            maskFrames = framesFor(Count.maskMs, frameMs),
            positions = emptyList(),
            seed = slot.seed,
            sanityTrial = slot.kind == Count.SlotKind.SANITY,
            seedUsed = slot.seed,
            regionPx = PxSize(0.0, 0.0),
            diameterPx = 0.0,
            level = if (beginnerTrial) Count.Beginner.variant else null,
        )
        // The second argument is true for practice and beginner trials only.
        return TrialPlan(
            index,
            slot.kind == Count.SlotKind.PRACTICE || beginnerTrial,
            Count.itiMs,
            p,
        )
    }

    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        if (index >= _slots.size) return
        val kind = _slots[index].kind
        if (kind != Count.SlotKind.STAIRCASE && kind != Count.SlotKind.BEGINNER) return
        // Invalid trials don't move the staircase.
        if (!outcome.valid) return
        val response = outcome.response.enumeration ?: return
        if (!response.reported.answered) return
        val p = outcome.params.enumeration ?: return
        // Records the level before each update; flags takes maxN from these values, so a level
        // reached by the last update never appears in maxN.
        history.add(staircase.current)
        // The answer counts as yes only when the reported value equals the n that was shown.
        staircase.update(yes = response.reported.value == p.n)
    }

    override fun flags(): Map<String, JSONValue> = mapOf(
        "staircaseStartN" to JSONValue.num(startN),
        "reversals" to JSONValue.num(staircase.reversals.size),
        "replacements" to JSONValue.num(replacements),
        "maxN" to JSONValue.Num((listOf(startN.toDouble()) + history).max()),
    )
}
