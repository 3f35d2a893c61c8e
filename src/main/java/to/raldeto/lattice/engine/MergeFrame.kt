/*
 * Each frame kind has a SerialName equal to its rawValue, so the serialized text and rawValue
 * always match.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Frame kinds, serialized by their raw value. */
@Serializable
enum class MergeFrame(val rawValue: String) {
    @SerialName("half1")
    HALF1("half1"),
    @SerialName("half2")
    HALF2("half2"),
    @SerialName("both")
    BOTH("both"),
    @SerialName("blank")
    BLANK("blank"),
    @SerialName("hold")
    HOLD("hold"),
    ;
}
