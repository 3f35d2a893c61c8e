package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * A complete Lattice data export.
 */
@Serializable
data class ExportBundle(
    /**
     * The format version of this bundle.
     */
    val formatVersion: Int,

    /**
     * Timestamp of when this export was created.
     */
    val exportedAt: String,

    /**
     * App version string at time of export.
     */
    val appVersion: String,

    /**
     * The user's profile state.
     */
    val profile: ProfileRecord,

    /**
     * Session log.
     */
    val sessions: List<SessionRecord>,

    /**
     * Round log.
     */
    val rounds: List<RoundRecord>,

    /**
     * Trial log, each entry written through [TrialRecordSerializer].
     */
    val trials: List<@Serializable(with = TrialRecordSerializer::class) TrialRecord>,
)
