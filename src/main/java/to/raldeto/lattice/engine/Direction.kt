/*
 * Two-valued direction whose serialized name matches each constant's rawValue.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With SerialName on each constant, JSON uses the lowercase strings, not the constant names.
 */
@Serializable
enum class Direction(val rawValue: String) {
    @SerialName("decreasing") DECREASING("decreasing"),
    @SerialName("increasing") INCREASING("increasing");
}
