/*
 * Builds the round's trial slots once, at construction, and serves them by index as trial plans.
 * Practice mode gives each practice kind a seed of the form "roundSeed:i"; otherwise the slots
 * come from the planned round. Replacements append copies of a slot to the end, so totalTrials
 * grows as they are added.
 */
package to.raldeto.lattice.engine

/**
 * The Bind round: the practice kinds in practice mode, otherwise the planned
 * round; at most two replacement trials.
 */
class BindRoundController(ctx: PlanContext) : RoundController {
    data class Slot(val kind: String, val seed: String, val practice: Boolean)

    private val frameMs = ctx.device.frameMs
    private val roundSeed = ctx.seed
    var replacements = 0
        private set
    private val _slots: MutableList<Slot> = if (ctx.practice) {
        Bind.practiceKinds.mapIndexed { i, kind -> Slot(kind, "${ctx.seed}:$i", true) }.toMutableList()
    } else {
        // A null roundIndex counts as 0, so the parity passed is 0 or 1: round 3 gives 1.
        val classes = Bind.planRound(ctx.seed, (ctx.roundIndex ?: 0) % 2)
        classes.map { Slot(it.kind, it.seed, false) }.toMutableList()
    }
    val slots: List<Slot> get() = _slots

    override val totalTrials: Int get() = _slots.size

    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        // The stimulus lists stay empty and the geometry stays zero here; only the kind, the seeds
        // and the frame counts are set.
        return TrialPlan(
            index = index, isPractice = slot.practice, itiMs = Bind.itiMs,
            params = BindParams(
                bindKind = slot.kind,
                memory = emptyList(),
                test = emptyList(),
                seed = slot.seed,
                seedUsed = slot.seed,
                memoryFrames = framesFor(Bind.memoryMs, frameMs),
                retentionFrames = framesFor(Bind.retentionMs, frameMs),
                regionPx = PxSize(0.0, 0.0),
                sizePx = 0.0,
            )
        )
    }

    override fun appendReplacement(index: Int): Boolean {
        // An index past the end, or a reached cap, returns false and leaves the slots unchanged.
        if (index >= _slots.size || replacements >= maxReplacements) return false
        replacements++
        // Same kind with a fresh seed, appended at the end.
        _slots.add(_slots[index].copy(seed = "$roundSeed:${_slots.size}"))
        return true
    }

    override fun afterTrial(index: Int, outcome: TrialOutcome) {}

    override fun flags(): Map<String, JSONValue> = mapOf("replacements" to JSONValue.num(replacements))
}
