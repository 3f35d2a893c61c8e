package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The audio output route; each case serializes as its [rawValue]. */
@Serializable
enum class AudioPath(val rawValue: String) {
    /**
     * The SerialName and rawValue must stay identical, or the JSON form and rawValue diverge.
     */
    @SerialName("speaker") SPEAKER("speaker"),
    @SerialName("wired") WIRED("wired"),
    @SerialName("bluetooth") BLUETOOTH("bluetooth"),
    @SerialName("unknown") UNKNOWN("unknown");
}
