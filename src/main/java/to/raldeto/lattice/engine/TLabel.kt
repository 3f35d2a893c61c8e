/*
 * Lists the four measurement points of a lattice task; each serializes to the same lowercase
 * string it keeps in rawValue.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** When a lattice task is measured. */
@Serializable
enum class TLabel(val rawValue: String) {
    @SerialName("baseline") BASELINE("baseline"),
    @SerialName("mid") MID("mid"),
    @SerialName("post") POST("post"),
    @SerialName("followup") FOLLOWUP("followup"),
}
