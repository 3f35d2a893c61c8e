/*
 * Runs one two-event round: the spec builds the config from the device frame time, and slots come
 * from the practice list or a seeded plan, each given a seeded rounded interval. Staircase slots
 * take the staircase's current value when issued, and the staircase moves only after valid
 * non-practice staircase trials.
 */
package to.raldeto.lattice.engine

/** Plans a two-gap / flicker / haptic round; builds the stair; accepts up to two
 *  invalid-trial replacements. */
class TwoEventRoundController(
    private val spec: TwoEventModeSpec,
    ctx: PlanContext,
) : RoundController {
    private val practice = ctx.practice
    private val frameMs = ctx.device.frameMs
    val cfg: TwoEventConfig = spec.config(frameMs)
    val staircase: GridStaircase =
        makeTwoEventStaircase(cfg, if (ctx.pooled != null && !ctx.practice) ctx.pooled.median else null)
    val startMs: Double = staircase.current

    data class Slot(val condition: TwoEventCondition, val valueMs: Double?)

    private val _slots: MutableList<Slot> = if (ctx.practice)
        /**
         * Practice WIDE slots use wideValueMs, falling back to the last grid value; other practice
         * slots carry no value.
         */
        spec.practice.map { Slot(it, if (it == TwoEventCondition.WIDE) (cfg.wideValueMs ?: cfg.grid.last()) else null) }.toMutableList()
    else
        planTwoEventRound(ctx.seed, cfg).map { Slot(it.condition, it.valueMs) }.toMutableList()
    val slots: List<Slot> get() = _slots

    private val itis: MutableList<Double>
    private val replacementRng: Rng = rngFromSeed(ctx.seed, "replacement")
    var replacements: Int = 0
        private set

    init {
        val rng = rngFromSeed(ctx.seed, "iti")
        itis = ArrayList()
        // One interval per slot, so itis stays index-aligned with _slots.
        for (i in _slots.indices) itis.add(jsRound(randUniform(rng, spec.itiMinMs, spec.itiMaxMs)))
    }

    override val totalTrials: Int get() = _slots.size

    override fun appendReplacement(index: Int): Boolean {
        if (index >= _slots.size || replacements >= maxReplacements) return false
        replacements += 1
        // The copy keeps the condition and fixed value; a staircase copy gets whatever staircase
        // value is current when reached.
        _slots.add(_slots[index])
        itis.add(jsRound(randUniform(replacementRng, spec.itiMinMs, spec.itiMaxMs)))
        return true
    }

    override fun nextTrial(index: Int): TrialPlan {
        val slot = _slots[index]
        val adaptive = slot.condition == TwoEventCondition.STAIR
        return TrialPlan(
            index, practice, itis[index],
            spec.params(slot.condition, if (adaptive) staircase.current else slot.valueMs, frameMs, if (adaptive) staircase.index else null),
        )
    }

    override fun afterTrial(index: Int, outcome: TrialOutcome) {
        if (spec.conditionOf(outcome.params) != TwoEventCondition.STAIR || practice || !outcome.valid) return
        val reported = outcome.response.oneTwo?.reported ?: return
        // Reporting 2 passes true; a missing one-two response leaves the staircase unchanged.
        staircase.update(reported == 2)
    }

    override fun flags(): Map<String, JSONValue> = mapOf(
        "staircaseStartMs" to JSONValue.Num(startMs),
        "reversals" to JSONValue.num(staircase.reversals.size),
        "replacements" to JSONValue.num(replacements),
        "grid" to JSONValue.nums(cfg.grid),
    )
}
