/*
 * Serializable state-tag detail: @EncodeDefault keeps baselineSessionId and srtRel in encoded
 * output even when null, while moved is required.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StateTagDetail(
    @EncodeDefault val baselineSessionId: String? = null,
    @EncodeDefault val srtRel: Double? = null,
    val moved: List<ModeId>,
)
