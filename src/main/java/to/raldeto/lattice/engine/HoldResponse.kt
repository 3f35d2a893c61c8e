package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * `reported` is `null` when nothing was reported. It is serialized whenever
 * non-null and omitted when null — never serialized as an explicit null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class HoldResponse(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val reported: String? = null,
) : TrialResponse
