/*
 * Defines the serialized form of one round (identifiers, timing, device, trial ids, optional
 * summary and validity), and exposes its id, start time, practice flag and validity through
 * RoundRef and RoundRefStart.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is experimental API, so this opt-in is required; it makes endedAt and summary
 * appear as explicit nulls while unset.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class RoundRecord(
    override val id: String,
    val sessionId: String,
    val profileId: String,
    val mode: ModeId,
    val seed: String,
    override val startedAt: String,
    @EncodeDefault
    val endedAt: String? = null,
    override val isPractice: Boolean,
    val burnIn: Boolean,
    val device: DeviceInfo,
    val trialIds: List<String>,
    @EncodeDefault
    @Serializable(with = RoundSummarySerializer::class)
    val summary: RoundSummary? = null,
    override val valid: Boolean,
    val invalidReasons: List<String>,
    val appVersion: String,
    // Left out of the output entirely when unset.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val variant: String? = null,
) : RoundRef, RoundRefStart
