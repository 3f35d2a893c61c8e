/*
 * Builds each block's trial plan from shared Sync constants, with practice picking its own click
 * and tap counts. The seed list sets the block count, so appended replacements lengthen the round.
 */
package to.raldeto.lattice.engine

/** Plans sync blocks: one in practice, two otherwise; up to two replacement blocks can be appended. */
class SyncRoundController(ctx: PlanContext) : RoundController {
    private val practice = ctx.practice
    var replacements = 0
        private set
    private val roundSeed = ctx.seed
    /**
     * Seeds are the round seed plus the block index: "abc" gives "abc:0" and "abc:1" outside
     * practice.
     */
    private val _seeds = (0 until (if (practice) 1 else 2)).mapTo(mutableListOf()) { "${ctx.seed}:$it" }
    val seeds: List<String> get() = _seeds
    override val totalTrials get() = _seeds.size
    override fun nextTrial(index: Int) = TrialPlan(
        index = index, isPractice = practice, itiMs = Sync.itiMs, params = SyncParams(
            block = index, ioiMs = Sync.ioiMs,
            pacedClicks = if (practice) Sync.practice.pacedClicks else Sync.pacedClicks,
            continuationTaps = if (practice) Sync.practice.continuationTaps else Sync.continuationTaps,
            seed = _seeds[index],
        )
    )
    override fun afterTrial(index: Int, outcome: TrialOutcome) {}
    override fun appendReplacement(index: Int): Boolean {
        if (replacements >= maxReplacements) return false
        replacements += 1
        // The new seed uses the current list size, so a first replacement after two blocks gets
        // "abc:2".
        _seeds.add("$roundSeed:${_seeds.size}")
        return true
    }
    override fun flags() = mapOf("replacements" to JSONValue.num(replacements))
}
