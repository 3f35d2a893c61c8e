package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Parameters of a timing-order trial (kind "order"). [soaMs] is the onset asynchrony in ms.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class OrderParams(
    @EncodeDefault override val kind: String = "order",
    val soaMs: Double,
    val lowFirst: Boolean,
    val isCheck: Boolean,
    val isStaircase: Boolean,
    @EncodeDefault val staircaseIndex: Int? = null,
    val seed: String,
) : TrialParams
