/*
 * Lists display panel kinds; each serializes as the lowercase string that its rawValue also holds.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PanelType(val rawValue: String) {
    @SerialName("oled") OLED("oled"),
    @SerialName("lcd") LCD("lcd"),
    @SerialName("unknown") UNKNOWN("unknown");
}
