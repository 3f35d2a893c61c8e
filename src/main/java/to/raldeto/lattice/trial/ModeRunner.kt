package to.raldeto.lattice.trial

import to.raldeto.lattice.engine.DeviceInfo
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan

/**
 * One trial mode: draws the pads, runs one trial, and declares whether it needs audio.
 */
interface ModeRunner {
    /** Which engine present-path drives the stimuli. */
    val engine: EngineMode

    /** Pads drawn this trial. */
    fun pads(io: TrialIO): PadLayout

    /** Run one trial and return its outcome. */
    suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome

    /** True when the mode needs audio. */
    val needsAudio: Boolean get() = false

    /**
     * Optional pre-round setup. Returns a message when the mode refuses to run the round, or null
     * to go ahead. Default: null (no-op).
     */
    suspend fun roundWillStart(io: TrialIO): String? = null

    /**
     * Optional teardown called when a round ends. Default: no-op.
     */
    fun roundDidEnd(io: TrialIO) {}

    /** Stage color (#hex) for this mode. */
    val background: String

    /** Stimulus/ink color (#hex) for this mode. */
    val foreground: String get() = "#ffffff"

    /** Give the mode a chance to adjust the device info before use. */
    fun device(info: DeviceInfo): DeviceInfo = info
}
