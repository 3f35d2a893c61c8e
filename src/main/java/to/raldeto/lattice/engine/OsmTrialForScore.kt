/*
 * Plain per-trial record fed to scoring, with correctness, round age, validity and check flags.
 */
package to.raldeto.lattice.engine

data class OsmTrialForScore(
    val trailMs: Double,
    val correct: Boolean?,
    val roundsAgo: Int,
    val valid: Boolean,
    val isCheck: Boolean,
)
