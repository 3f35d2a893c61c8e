package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Whether the first one was reported as running longer. Null = no report given.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PaceResponse(
    @EncodeDefault val reportedFirstLonger: Boolean? = null,
) : TrialResponse
