package to.raldeto.lattice.trial

import to.raldeto.lattice.engine.DeviceInfo
import to.raldeto.lattice.engine.Rng
import to.raldeto.lattice.platform.ClickAudio

/**
 * Everything a trial touches outside itself: the stage with its recorded
 * scenes, the pads, the response collector, device facts, audio, the random
 * stream and the abort latch, kept together as one value.
 */
class TrialIO(
    val stage: Stage,
    val pads: PadPanel,
    val responses: ResponseCollector,
    /** Frame cadence and other device facts. */
    val device: DeviceInfo,
    /** Audio channel; may be null. */
    val audio: ClickAudio?,
    /** Per-trial random stream. */
    val rng: Rng,
    /** Abort latch: read = trial already failed; write = fail it. */
    val isAborted: () -> Boolean,
    val abort: (message: String) -> Unit,
) {
    /** Frame period of this device. */
    val frameMs: Double get() = device.frameMs

    /**
     * nanoTime is monotonic but not wall-clock time, so only differences between readings mean
     * anything.
     */
    fun nowMs(): Double = System.nanoTime() / 1e6
}
