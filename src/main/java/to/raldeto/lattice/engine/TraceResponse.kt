package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * One Trace trial's response: the String answer the caller reported back. Which character
 * was cued is params' business ([TraceParams.cued]).
 */
@Serializable(with = TraceResponseSerializer::class)
data class TraceResponse(val reported: Answer<String>) : TrialResponse
