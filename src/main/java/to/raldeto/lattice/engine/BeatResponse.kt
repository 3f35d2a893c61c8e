package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Beat's response: which interval was reported as the different one.
 *
 * [reportedInterval] is null when no interval was reported.
 */
@Serializable
data class BeatResponse(
    @EncodeDefault val reportedInterval: Int? = null,
) : TrialResponse
