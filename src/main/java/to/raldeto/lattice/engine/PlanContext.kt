/*
 * Groups a seed, a device and a practice flag; pooled, variant and roundIndex may be null.
 */
package to.raldeto.lattice.engine

data class PlanContext(
    val seed: String,
    val device: DeviceInfo,
    val pooled: PooledEstimate?,
    val practice: Boolean,
    val variant: String? = null,
    val roundIndex: Int? = null,
)
