/*
 * Holds a serializable snapshot of the device's user agent, refresh timing, viewport, audio setup
 * and optional probe results, and the companion builds a fixed simulated instance. Because of the
 * encode-default settings, the nullable audio fields are always written even when null, while
 * panel type, haptics and display are left out of the output when they are null.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Device and browser snapshot.
 */
@Serializable
data class DeviceInfo(
    val userAgent: String,
    val deviceHash: String,
    val refreshHz: Double,
    val refreshRaw: Double,
    val refreshUnusual: Boolean,
    val frameMs: Double,
    val viewportW: Double,
    val viewportH: Double,
    /** Device pixel ratio. */
    val dpr: Double,
    val fullscreen: Boolean,
    @EncodeDefault
    val audioSampleRate: Double? = null,
    @EncodeDefault
    val audioBaseLatencyMs: Double? = null,
    @EncodeDefault
    val audioOutputLatencyMs: Double? = null,
    val audioClockMethod: AudioClockMethod,
    val audioPath: AudioPath,
    @EncodeDefault
    val audioGain: Double? = null,
    /**
     * Measured panel physics — see [PanelType].
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val panelType: PanelType? = null,
    /** Mobile-haptics probe; null when not available. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val haptics: HapticsInfo? = null,
    /** Full display-measure block; null until probed. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val display: DisplayMeasure? = null,
) {
    companion object {
        /**
         * Derives frameMs as 1000 divided by refreshHz, so 60 Hz gives about 16.67 ms and 120 Hz
         * about 8.33 ms; a zero rate gives an infinite frame time.
         */
        fun simulated(refreshHz: Double = 60.0): DeviceInfo {
            val frameMs = 1000.0 / refreshHz
            // Raw and reported refresh are equal, so the rate is marked as not unusual; panel
            // type, haptics and display stay null and are omitted when encoded.
            return DeviceInfo(
                userAgent = "simulated",
                deviceHash = "sim",
                refreshHz = refreshHz,
                refreshRaw = refreshHz,
                refreshUnusual = false,
                frameMs = frameMs,
                viewportW = 390.0,
                viewportH = 844.0,
                dpr = 3.0,
                fullscreen = true,
                audioSampleRate = 48000.0,
                audioBaseLatencyMs = 5.0,
                audioOutputLatencyMs = 20.0,
                audioClockMethod = AudioClockMethod.OUTPUT_TIMESTAMP,
                audioPath = AudioPath.SPEAKER,
                audioGain = 0.5,
            )
        }
    }
}
