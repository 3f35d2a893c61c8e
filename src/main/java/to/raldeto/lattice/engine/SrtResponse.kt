package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/** Trial response for SRT: a press and the false starts counted while it ran. */
@Serializable
data class SrtResponse(
    val pressed: Boolean,
    val falseStarts: Int,
) : TrialResponse
