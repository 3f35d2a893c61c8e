/*
 * Holds the order reported for one trial. A null reportedLowFirst is still serialized, because
 * EncodeDefault writes out the default.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class OrderResponse(
    /** true = low first, false = high first. */
    @EncodeDefault val reportedLowFirst: Boolean? = null,
) : TrialResponse
