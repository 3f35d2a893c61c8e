/*
 * Serializable trial response carrying the reported gap direction, or null when none is given.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

@Serializable
data class OsmResponse(val reported: GapDirection? = null) : TrialResponse
