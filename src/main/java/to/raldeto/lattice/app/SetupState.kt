package to.raldeto.lattice.app

import kotlinx.serialization.Serializable

/** Persisted setup results. */
@Serializable
data class SetupState(
    val completedAt: String,
    val refreshHz: Double,
    val panelType: String,
    val brightnessConfirmed: Boolean,
    val distanceConfirmed: Boolean,
    val audioGain: Double = 0.5,
    val audioPath: String = "speaker",
)
