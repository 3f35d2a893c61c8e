/*
 * Groups a two-event mode's constants: the stimulus grid and direction, trial counts per
 * condition, staircase steps, posterior settings and gating limits.
 */
package to.raldeto.lattice.engine

/** The per-mode constants a two-event mode supplies. */
class TwoEventConfig(
    val grid: List<Double>,
    val direction: Direction,
    val counts: Counts,
    val wideValueMs: Double?,
    val staircase: Staircase,
    val posterior: PsychometricConfig,
    val gating: Gating,
    val reportLevel: Double?,
) {
    /**
     * There is one count per TwoEventCondition. Their sum is the trials per round that
     * TwoEventEngineMode reports.
     */
    data class Counts(val stair: Int, val single: Int, val wide: Int)

    data class Staircase(
        val startMs: Double,
        val initialStep: Int,
        val finalStep: Int,
        val reversalsToShrink: Int,
    )

    data class Gating(
        val maxBiasRate: Double,
        val minSensitivityRate: Double,
        val window: Int,
        val acuteSingleMax: Int,
        val acuteWideMax: Int,
    )
}
