package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Parameter payload for a haptic trial.
 *
 * Fields cover:
 *   • what was presented to the participant
 *   • the staircase step, if any
 *   • the hand under test
 *   • whether the trial ran under masking noise
 *   • the [HapticDriverId] that produced the stimulus
 *
 * [kind] defaults to `"haptic"`; it, [gapMs] and [staircaseIndex] are always encoded,
 * even when they hold their default values.
 */
@Serializable
data class HapticParams(
    @EncodeDefault
    override val kind: String = "haptic",

    /** Which hand was receiving the stimulus. */
    val hand: Side,

    /** Condition for this trial. */
    val condition: TwoEventCondition,

    /** Gap in ms, or null. */
    @EncodeDefault
    val gapMs: Double? = null,

    /** Number of pulses. */
    val pulses: Int,

    /** Pulse duration in ms. */
    val pulseMs: Double,

    /** Whether the trial is part of a staircase. */
    val isStaircase: Boolean,

    /** Staircase index, or null. */
    @EncodeDefault
    val staircaseIndex: Int? = null,

    /** True iff masking noise was used on this trial. */
    val maskingNoise: Boolean,

    /** Which [HapticDriverId] produced this stimulus. */
    val driver: HapticDriverId,
) : TrialParams
