package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** The subject's report: how many flashes they perceived. [reported] is null when no count was given. */
@Serializable
data class SifiResponse(@EncodeDefault val reported: Int? = null) : TrialResponse
