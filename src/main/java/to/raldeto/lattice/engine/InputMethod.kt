package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a response was made. Serialized by its raw value.
 */
@Serializable
enum class InputMethod(val rawValue: String) {
    /**
     * Each SerialName must stay equal to its rawValue so the serialized form matches the raw
     * value.
     */
    @SerialName("touch")
    TOUCH("touch"),
    @SerialName("mouse")
    MOUSE("mouse"),
    @SerialName("key")
    KEY("key");
}
