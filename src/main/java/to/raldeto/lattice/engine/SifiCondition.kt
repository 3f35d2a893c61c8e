/*
 * The four flash/beep conditions of a trial, each serialized as, and storing in rawValue, its
 * short flashes-then-beeps code.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Flash/beep stimulus condition of a SIFI trial. */
@Serializable
enum class SifiCondition(val rawValue: String) {
    @SerialName("1F2B") ONE_FLASH_TWO_BEEPS("1F2B"),
    @SerialName("2F2B") TWO_FLASH_TWO_BEEPS("2F2B"),
    @SerialName("1F1B") ONE_FLASH_ONE_BEEP("1F1B"),
    @SerialName("2F1B") TWO_FLASH_ONE_BEEP("2F1B"),
}
