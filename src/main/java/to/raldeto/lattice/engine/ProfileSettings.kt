package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * Profile settings: the recency decay and the burn-in rounds per mode,
 * keyed by the mode's raw value.
 */
@Serializable
data class ProfileSettings(
    val recencyDecay: Double,
    val burnInRounds: Map<String, Int>
) {
    /** Burn-in rounds for [mode], or [fallback] when the mode has no entry. */
    fun burnIn(mode: ModeId, fallback: Int = 2): Int = burnInRounds[mode.rawValue] ?: fallback

    companion object {
        /**
         * Keys must equal ModeId raw values to be found by burnIn. Any other mode gets burnIn's
         * fallback of 2, the same count as sifi.
         */
        val default = ProfileSettings(
            recencyDecay = 0.9,
            burnInRounds = mapOf(
                "sifi" to 2,
                "enum" to 3,
                "blink" to 3
            )
        )
    }
}
