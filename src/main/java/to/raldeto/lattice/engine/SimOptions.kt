package to.raldeto.lattice.engine

/** Options for a simulated run: seeds, profile settings, device, practice
 *  mode, ids and the replace-invalid policy. */
data class SimOptions(
    val seed: String,
    val rngSeed: Long,
    val settings: ProfileSettings = ProfileSettings.default,
    val device: DeviceInfo = DeviceInfo.simulated(),
    val practice: Boolean = false,
    val startedAt: String? = null,
    val sessionId: String = "s0",
    val roundIdPrefix: String? = null,
    val replaceInvalid: Boolean = false,
    /** Variant stamped on the round; null keeps the default. */
    val variant: String? = null,
    val roundIndex: Int? = null,
)
