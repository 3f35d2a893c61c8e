/*
 * Builds the trial list for one inspect round and feeds answered staircase trials back into a grid
 * staircase measured in frames. At construction it seeds the staircase from the pooled median, or
 * from a fixed first-round start, converted to frames. It then plans either fixed practice
 * exposures or staircase and catch slots, and draws a longer side for each slot. nextTrial turns a
 * slot into frames and parameters, afterTrial moves the staircase, and appendReplacement grows the
 * slot and side lists together so their indices stay aligned.
 */
package to.raldeto.lattice.engine

/** Runs one inspect round: practice, or a staircase round with planted catches. */
class InspectRoundController(ctx: PlanContext) : RoundController {

    private val roundSeed: String = ctx.seed
    private val frameMs: Double = ctx.device.frameMs
    private val _staircaseHistory = mutableListOf<Double>()
    private var replacementCount: Int = 0

    val grid: List<Double> = exposureGrid(frameMs)
    val staircase: GridStaircase
    val startFrames: Double
    private val _slots: MutableList<InspectSlot>
    private val longer: MutableList<Side>

    val slots: List<InspectSlot> get() = _slots
    val staircaseHistory: List<Double> get() = _staircaseHistory
    val replacements: Int get() = replacementCount

    init {
        val pooled = ctx.pooled
        // Practice rounds ignore the pooled estimate; only a non-practice round with a pooled
        // estimate starts from its median.
        val priorMs = if (pooled != null && !ctx.practice) pooled.median else Inspect.Staircase.firstRoundStartMs
        // Steps are converted to whole frames with a minimum of one. At a 16.67 ms frame, the first
        // step is 2 frames and, after the first reversal, 1.
        staircase = GridStaircase(
            StaircaseConfig(
                grid = grid, startIndex = indexNearest(grid, priorMs / frameMs),
                yesStep = -1, yesCount = Inspect.Staircase.downRule, noCount = Inspect.Staircase.upRule,
                initialStepSize = stepFrames(Inspect.Staircase.coarseStepMs, frameMs),
                finalStepSize = stepFrames(Inspect.Staircase.fineStepMs, frameMs),
                reversalsToShrink = Inspect.Staircase.reversalsToFine,
            ),
        )
        startFrames = staircase.current
        _slots = (if (ctx.practice) {
            Inspect.practiceExposuresMs.mapIndexed { i, ms ->
                InspectSlot(InspectSlotKind.PRACTICE, ms, "${ctx.seed}:$i")
            }
        } else {
            planInspectRound(ctx.seed)
        }).toMutableList()
        // One side is drawn for each initial slot, so `longer[index]` matches `_slots[index]` for
        // every planned slot.
        longer = inspectSides(ctx.seed, _slots.size).toMutableList()
    }

    override val totalTrials: Int get() = _slots.size

    override fun flags(): Map<String, JSONValue> = buildMap {
        put("staircaseStartFrames", JSONValue.num(startFrames))
        put("reversals", JSONValue.num(staircase.reversals.size))
        put("replacements", JSONValue.num(replacementCount))
        // The start level is included so the minimum exists before any update; the history records
        // the level before each update, so the level reached after the last update is not counted.
        put("minFrames", JSONValue.num((listOf(startFrames) + _staircaseHistory).min()))
    }

    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        val frames = when (slot.kind) {
            InspectSlotKind.PRACTICE -> {
                val practiceMs = checkNotNull(slot.practiceMs) { "practice slot $index has no exposure" }
                framesFor(practiceMs, frameMs)
            }
            // Catch and practice slots use fixed exposures and never move the staircase.
            InspectSlotKind.STAIRCASE -> staircase.current.toInt()
            InspectSlotKind.CATCH -> framesFor(Inspect.catchExposureMs, frameMs)
        }
        return TrialPlan(
            index = index,
            isPractice = slot.kind == InspectSlotKind.PRACTICE,
            itiMs = Inspect.itiMs,
            params = InspectParams(
                exposureFrames = frames,
                exposureMs = toFixed(frames * frameMs, 3),
                longer = longer[index],
                catchTrial = slot.kind == InspectSlotKind.CATCH,
                isStaircase = slot.kind == InspectSlotKind.STAIRCASE,
                maskFrames = framesFor(Inspect.maskMs, frameMs),
                seed = slot.seed,
            ),
        )
    }

    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        // Catch, practice, invalid and unanswered trials leave the staircase unchanged, as do
        // out-of-range indices.
        if (index >= _slots.size || _slots[index].kind != InspectSlotKind.STAIRCASE || !outcome.valid) return
        val params = outcome.params.inspect ?: return
        val response = outcome.response.inspect ?: return
        val reported = response.reported ?: return
        _staircaseHistory.add(staircase.current)
        // A trial is correct when the reported side equals the planned longer side.
        staircase.update(reported == params.longer)
    }

    override fun appendReplacement(index: Int): Boolean {
        if (index >= _slots.size || replacementCount >= maxReplacements) return false
        replacementCount += 1
        // The seed continues the slot numbering, so in a 13-slot round the first replacement gets
        // the suffix `:13`; its side comes from its own generator rather than the shuffled list.
        val seed = "$roundSeed:${_slots.size}"
        _slots += _slots[index].copy(seed = seed)
        val sideRng = rngFromSeed(seed, "side")
        longer += if (sideRng() < 0.5) Side.LEFT else Side.RIGHT
        return true
    }
}
