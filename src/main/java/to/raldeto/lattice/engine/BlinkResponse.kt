/*
 * Holds what was reported for t1 and t2, read and written only through BlinkResponseSerializer.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

@Serializable(with = BlinkResponseSerializer::class)
public data class BlinkResponse(
    val t1Reported: Answer<String>,
    val t2Reported: Answer<String>,
) : TrialResponse
