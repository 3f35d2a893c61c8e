/*
 * Stores the outcome of one trial, linked to its round, session and profile, with its parameters,
 * response and timing.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * TrialRecordSerializer writes the whole class, so any field added or renamed here must also be
 * handled there.
 */
@Serializable(with = TrialRecordSerializer::class)
data class TrialRecord(
    val id: String,
    val roundId: String,
    val sessionId: String,
    val profileId: String,
    val mode: ModeId,
    val index: Int,
    val isPractice: Boolean,
    val createdAt: String,
    val params: TrialParams,
    val response: TrialResponse,
    val rtMs: Double?,
    val timing: TimingInfo,
    val valid: Boolean,
    val invalidReason: String?,
    val inputMethod: InputMethod?,
    val earlyPresses: Int?,
)
