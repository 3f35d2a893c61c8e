package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** One trial's response. */
@Serializable
data class BindResponse(
    @EncodeDefault val saidChanged: Boolean? = null,
) : TrialResponse
