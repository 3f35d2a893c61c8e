/*
 * Runs one trial of the pace mode by drawing the base stage, deriving t0 from that frame's
 * timestamp, and scheduling the click sequence from Pace.clickSchedule relative to t0. It then
 * waits for a first or second pad press within Pace's response window. Clicks, window and outcome
 * all share the same t0, so the draw must come first.
 */
package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Pace
import to.raldeto.lattice.engine.PaceEngineMode
import to.raldeto.lattice.engine.pace
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.TrialIO

/**
 * Schedules the clicks, then asks which interval was longer (`first`/`second`). Two-afc.
 */
internal class PaceRunner : ModeRunner {
    override val engine: EngineMode = PaceEngineMode()
    override val background: String = "#202020"
    override val foreground: String = "#ffffff"
    override val needsAudio: Boolean = true

    override fun pads(io: TrialIO): PadLayout = PadLayout.Row(listOf(
        PadSpec("first", label = "First", subLabel = "longer", title = "First longer", fontSize = 22.0),
        PadSpec("second", label = "Second", subLabel = "longer", title = "Second longer", fontSize = 22.0),
    ))

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // This throws if the plan lacks pace parameters.
        val p = plan.params.pace!!
        val stage = io.stage

        io.responses.beginTrial()
        val f0 = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val t0 = Pace.t0(f0.timestampMs, io.frameMs)

        val audio = io.audio
        // With no audio device no clicks are scheduled, and the outcome gets null timing.
        val scheduled = audio?.scheduleClicks(
            t0, Pace.clickSchedule(p), minLeadMs = 5.0,
        )

        // The demo hint is 0.96 when the interval difference is at least 12 percent and 0.55
        // otherwise, so 10 percent gets 0.55.
        if (DemoPlayer.enabled) DemoPlayer.hint = (
            DemoPlayer.Hint(if (p.longerFirst) "first" else "second", if (p.deltaPct >= 12.0) 0.96 else 0.55)
        )

        val window = Pace.responseWindow(p, t0)
        // An abort skips waiting, and noWindow() gives no response.
        val w = if (io.isAborted()) noWindow()
        else io.responses.awaitResponse(window.enableAtMs, window.timeoutAtMs, Pace.padValues)
        // A press is mapped through padAnswer, and the feedback sentence names whichever interval
        // was actually longer.
        return Pace.outcome(plan, t0, scheduled?.forEngine(), w.response?.let(::padAnswer),
            w.enabledAtMs, w.earlyPresses,
            if (p.longerFirst) "The first interval was longer" else "The second interval was longer")
    }
}
