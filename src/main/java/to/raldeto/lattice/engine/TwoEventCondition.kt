/*
 * Names the three condition kinds of a two-event round. Each serial name matches its rawValue.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A condition within a two-event round. */
@Serializable
enum class TwoEventCondition(val rawValue: String) {
    @SerialName("stair") STAIR("stair"),
    @SerialName("single") SINGLE("single"),
    @SerialName("wide") WIDE("wide")
}
