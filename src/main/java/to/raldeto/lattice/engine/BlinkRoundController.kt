/*
 * Builds a blink round as a growing list of slots. Practice rounds get two long-lag slots with
 * seeds "seed:0" and "seed:1", and other rounds take their slots from Blink.planRound with the
 * round's parity. nextTrial builds each trial from its slot's seed, lag and lag class.
 * appendReplacement adds a copy of an existing slot, up to Blink.maxReplacementTrials, so
 * totalTrials grows with it.
 */
package to.raldeto.lattice.engine

class BlinkRoundController(ctx: PlanContext) : RoundController {
    /** parity alternates 0,1,0,1 by round index. */
    val parity: Int = (ctx.roundIndex ?: 0) % 2

    /** slot = planned schedule entry or an appended replacement. */
    data class Slot(val lag: Int, val lagClass: String, val seed: String, val practice: Boolean)
    private val _slots = mutableListOf<Slot>()
    val slots: List<Slot> get() = _slots
    private val roundSeed = ctx.seed
    var replacements = 0
        private set

    /**
     * Computed once per controller from the device frame duration.
     */
    val itemFrames = framesFor(Blink.itemTargetMs, ctx.device.frameMs)

    init {
        if (ctx.practice) {
            repeat(2) { i -> _slots += Slot(8, "long", "${ctx.seed}:$i", true) }
        } else {
            Blink.planRound(ctx.seed, parity).forEach { st ->
                _slots += Slot(st.lag, st.lagClass, st.seed, false)
            }
        }
    }

    override val totalTrials get() = _slots.size

    override fun appendReplacement(index: Int): Boolean {
        // Indices at or past the end are refused, and a refusal leaves the counter unchanged.
        if (index >= _slots.size || replacements >= Blink.maxReplacementTrials) return false
        replacements += 1
        // the replacement's seed continues the slot numbering
        _slots += _slots[index].copy(seed = "$roundSeed:${_slots.size}")
        return true
    }

    override fun nextTrial(index: Int): TrialPlan {
        val s = _slots[index]
        val g = Blink.generateStream(s.seed, s.lag, s.lagClass)
        val params = BlinkParams(
            itemFrames = itemFrames,
            streamLength = g.stream.size,
            t1Pos = g.t1Pos,
            lag = g.lag,
            lagClass = g.lagClass,
            t1 = g.t1,
            t2 = g.t2,
            stream = g.stream.joinToString(""),
            seed = s.seed
        )
        return TrialPlan(index, s.practice, Blink.itiMs, params)
    }

    override fun flags() = mapOf(
        "parity" to JSONValue.num(parity),
        "replacements" to JSONValue.num(replacements),
    )

    override fun afterTrial(index: Int, outcome: TrialOutcome) {
    }
}
