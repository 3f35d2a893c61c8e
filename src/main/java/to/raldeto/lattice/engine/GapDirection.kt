package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response direction for the gap mode, serialized by its raw value. */
@Serializable
enum class GapDirection(val rawValue: String) {
    /**
     * Serial names match rawValue; change both together to keep encodings in step.
     */
    @SerialName("up")
    UP("up"),

    @SerialName("down")
    DOWN("down"),

    @SerialName("left")
    LEFT("left"),

    @SerialName("right")
    RIGHT("right"),
}
