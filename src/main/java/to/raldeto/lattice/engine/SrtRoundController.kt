package to.raldeto.lattice.engine

/**
 * SrtRoundController — the per-round SRT controller.
 *
 * The round starts with 6 attempt seeds, each with a foreperiod drawn via
 * {@link srtForeperiod}. After 3+ cumulative false starts, the round ends
 * early with reason `"aborted:false-starts"`.
 *
 * Replacement trials are added only via {@link appendReplacement}, which
 * appends one new seed unless the false-start cap has been reached.
 */
class SrtRoundController(ctx: PlanContext) : RoundController {
	private val _seeds: MutableList<String> = MutableList(6) { "${ctx.seed}:$it" }
	private val roundSeed: String = ctx.seed

	val seeds: List<String> get() = _seeds
	override val totalTrials: Int get() = _seeds.size

	var falseStarts: Int = 0
		private set

	override fun appendReplacement(index: Int): Boolean {
		if (falseStarts >= 3) return false
		// The suffix is the current size, so each new seed ends in its own index: after the first
		// six, the next is "<seed>:6".
		_seeds += "$roundSeed:${_seeds.size}"
		return true
	}

	override fun nextTrial(index: Int): TrialPlan {
		val seed = _seeds[index]
		return TrialPlan(
			index = index,
			isPractice = false,
			itiMs = Srt.itiMs,
			params = SrtParams(
				foreperiodMs = srtForeperiod(seed),
				seed = seed,
			),
		)
	}

	override fun afterTrial(index: Int, outcome: TrialOutcome) {
		// A response with no SRT part adds nothing. Counts add up over all trials, and reaching 3
		// both ends the round and blocks replacements.
		falseStarts += outcome.response.srt?.falseStarts ?: 0
	}

	override fun stopReason(): String? = if (falseStarts >= 3) "aborted:false-starts" else null

	override fun flags(): Map<String, JSONValue> = mapOf(
		"falseStarts" to JSONValue.num(falseStarts),
		"attempts" to JSONValue.num(_seeds.size),
	)
}
