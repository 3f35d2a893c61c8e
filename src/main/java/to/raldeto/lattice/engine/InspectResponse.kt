package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Inspect response; `reported` is null when no side was reported. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InspectResponse(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val reported: Side? = null,
) : TrialResponse
