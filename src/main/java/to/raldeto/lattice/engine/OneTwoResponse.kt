/*
 * A trial response holding one reported integer; EncodeDefault writes reported even when it stays
 * null.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class OneTwoResponse(@EncodeDefault val reported: Int? = null) : TrialResponse
