/*
 * Holds one bind trial's serializable settings: memory and test items, the requested and used
 * seeds, frame counts, and region and item size.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes kind even when it holds its default "bind".
 */
@Serializable
data class BindParams(
    @EncodeDefault override val kind: String = "bind",
    val bindKind: String,
    val memory: List<BindItem>,
    val test: List<BindItem>,
    val seed: String, val seedUsed: String,
    val memoryFrames: Int, val retentionFrames: Int,
    val regionPx: PxSize, val sizePx: Double,
) : TrialParams
