/*
 * Holds the tap and click performance timestamps collected from one sync block.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(val tapPerfMs: List<Double>, val clickPerfMs: List<Double>) : TrialResponse
