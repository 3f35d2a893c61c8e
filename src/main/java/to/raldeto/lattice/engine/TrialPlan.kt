/*
 * Serializable plan for one trial, whose params go through TrialParamsSerializer instead of a
 * generated serializer.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

@Serializable
data class TrialPlan(
    val index: Int,
    val isPractice: Boolean,
    val itiMs: Double,
    @Serializable(with = TrialParamsSerializer::class) val params: TrialParams,
)
