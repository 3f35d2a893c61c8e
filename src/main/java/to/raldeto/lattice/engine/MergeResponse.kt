package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** The participant's Merge answer: the lattice cell they reported, or null if none. */
@Serializable
data class MergeResponse(@EncodeDefault val reportedCell: Int? = null) : TrialResponse
