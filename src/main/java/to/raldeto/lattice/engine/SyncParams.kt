package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** One sync block: paced clicks at an inter-onset interval, followed by continuation taps. */
@Serializable
data class SyncParams(
    @EncodeDefault override val kind: String = "sync", val block: Int, val ioiMs: Double,
    val pacedClicks: Int, val continuationTaps: Int, val seed: String,
) : TrialParams
