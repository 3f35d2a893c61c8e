package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** RT is `TrialOutcome.rtMs`; this is what was reported. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EnumResponse(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val reported: Answer<Int> = Answer.Timeout,
) : TrialResponse
