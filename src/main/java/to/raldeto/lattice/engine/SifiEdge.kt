/*
 * Staircase edge, floor or ceiling, serialized under the lowercase name kept in rawValue.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SifiEdge(val rawValue: String) {
    @SerialName("floor") FLOOR("floor"),
    @SerialName("ceiling") CEILING("ceiling"),
}
