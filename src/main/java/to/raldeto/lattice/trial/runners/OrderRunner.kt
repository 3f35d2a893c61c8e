/*
 * Runs one trial of the order mode by drawing the base stage on the next display frame, deriving
 * t0 from that frame's timestamp, and scheduling two tones at offsets relative to t0 when audio is
 * available. It then waits for a low or high pad press inside the window that Order derives from
 * the same t0. The order of steps matters, because t0 comes from the drawn frame and both the
 * audio schedule and the response window depend on it.
 */
package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Order
import to.raldeto.lattice.engine.OrderEngineMode
import to.raldeto.lattice.engine.order
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.platform.ClickAudio
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.TrialIO

/**
 * Schedules the two tones, then asks which came first (low/high). Two-afc.
 */
internal class OrderRunner : ModeRunner {
    override val engine: EngineMode = OrderEngineMode()
    override val background: String = "#202020"
    override val foreground: String = "#ffffff"
    override val needsAudio: Boolean = true

    override fun pads(io: TrialIO): PadLayout = PadLayout.Row(listOf(
        PadSpec("low", label = "▼ Low first", title = "Low first", fontSize = 22.0),
        PadSpec("high", label = "▲ High first", title = "High first", fontSize = 22.0),
    ))

    /**
     * Both tones share the 30.0 argument, a 2 ms ramp and amplitude 0.6, and differ only in
     * frequency.
     */
    private fun tone(freq: Double) =
        ClickAudio.Sound.Tone(freq, 30.0, rampMs = 2.0, amplitude = 0.6)

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // This throws if the plan carries no order parameters, so the plan must be built for this
        // mode.
        val p = plan.params.order!!
        val stage = io.stage

        io.responses.beginTrial()
        val f0 = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val t0 = Order.t0(f0.timestampMs, io.frameMs)

        val audio = io.audio
        // Without an audio device nothing plays, and the engine receives null timing.
        val scheduled = audio?.schedule(t0,
            Order.toneSchedule(p).map { it.offsetMs to tone(it.hz) },
            minLeadMs = 5.0,
        )

        // The demo hint is 0.96 when the onset gap is at least 40 ms and 0.55 below that, so a 30
        // ms gap gets 0.55.
        if (DemoPlayer.enabled) DemoPlayer.hint = (
            DemoPlayer.Hint(if (p.lowFirst) "low" else "high", if (p.soaMs >= 40.0) 0.96 else 0.55)
        )

        val window = Order.responseWindow(p, t0)
        // After an abort the response wait is skipped and noWindow() is used.
        val w = if (io.isAborted()) noWindow()
        else io.responses.awaitResponse(window.enableAtMs, window.timeoutAtMs, Order.padValues)
        return Order.outcome(plan, t0, scheduled?.forEngine(), w.response?.let(::padAnswer),
            w.enabledAtMs, w.earlyPresses,
            if (p.lowFirst) "The low tone came first" else "The high tone came first")
    }
}
