/*
 * Left or right side, serialized under the same lowercase name kept in rawValue.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Side(val rawValue: String) {
    @SerialName("left") LEFT("left"),
    @SerialName("right") RIGHT("right"),
}
