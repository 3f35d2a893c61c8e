/*
 * Sifi slots carry their raw codes, and condition maps each slot to the SifiCondition of the same
 * name.
 */
package to.raldeto.lattice.engine

/** The three sifi slots. */
enum class SifiSlot(val rawValue: String) {
    ONE_FLASH_TWO_BEEPS("1F2B"),
    TWO_FLASH_TWO_BEEPS("2F2B"),
    ONE_FLASH_ONE_BEEP("1F1B"),
    ;

    internal val condition: SifiCondition
        get() = when (this) {
            ONE_FLASH_TWO_BEEPS -> SifiCondition.ONE_FLASH_TWO_BEEPS
            TWO_FLASH_TWO_BEEPS -> SifiCondition.TWO_FLASH_TWO_BEEPS
            ONE_FLASH_ONE_BEEP -> SifiCondition.ONE_FLASH_ONE_BEEP
        }
}
