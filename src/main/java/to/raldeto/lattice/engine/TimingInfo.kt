package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Per-trial timing capture.
 * Optional fields up to responsePerfMs are always written, even at their defaults;
 * the later optional fields are left out while they are null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TimingInfo(
    val plannedOnsetPerfMs: Double,
    @EncodeDefault val actualOnsetPerfMs: Double? = null,
    @EncodeDefault val actualOffsetPerfMs: Double? = null,

    val framesPlanned: Int,
    @EncodeDefault val framesObserved: Int? = null,
    val droppedFrame: Boolean,

    @EncodeDefault val audioScheduledCtxTimes: List<Double> = emptyList(),
    @EncodeDefault val audioScheduledPerfMs: List<Double> = emptyList(),

    @EncodeDefault val avOffsetEstMs: Double? = null,

    /** Time at which the response device was enabled. */
    @EncodeDefault val responseEnabledPerfMs: Double? = null,
    @EncodeDefault val responsePerfMs: Double? = null,

    @EncodeDefault(EncodeDefault.Mode.NEVER) val maskOnsetPerfMs: Double? = null,

    /** Per-item presentation onsets. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val itemOnsetsPerfMs: List<Double>? = null,

    /** Test-trial onset. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val testOnsetPerfMs: Double? = null,

    /** Scheduled haptic times. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val hapticScheduledPerfMs: List<Double>? = null,
)
