package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Haptic capability summary. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HapticsInfo(
    val driver: HapticDriverId,
    @EncodeDefault
    val motorCheckPassed: Boolean? = null,
    @EncodeDefault
    val model: String? = null,
)
