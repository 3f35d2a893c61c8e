/*
 * Runs one trial of a one-or-two-sounds task. It draws the base stage, schedules a burst sequence
 * timed from that frame, waits for a "1" or "2" pad press, then packs the answer, timing and any
 * failure into a TrialOutcome. All trial times count from the frame timestamp t0.
 */
package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Gap
import to.raldeto.lattice.engine.OneTwoResponse
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialParams
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.TwoEventCondition
import to.raldeto.lattice.engine.gap
import to.raldeto.lattice.engine.gapMode
import to.raldeto.lattice.engine.jsRound
import to.raldeto.lattice.platform.ClickAudio
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.TrialIO

/**
 * Two-event gap discrimination: a scheduled sequence of noise bursts is played and the
 * listener answers whether they heard one sound or two.
 */
internal class GapRunner : ModeRunner {
    override val engine: EngineMode = gapMode
    override val background = "#202020"
    override val needsAudio = true
    override fun pads(io: TrialIO): PadLayout = PadLayout.Row(listOf(
        PadSpec(value = "1", label = "1", subLabel = "sound", title = "One sound"),
        PadSpec(value = "2", label = "2", subLabel = "sounds", title = "Two sounds"),
    ))

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // A plan without gap parameters fails here with a NullPointerException.
        val params = plan.params.gap!!
        val stage = io.stage
        val frameMs = io.frameMs
        io.responses.beginTrial()
        val t0 = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        // Start the sounds about 500 ms after the first frame, rounded to a whole number of frames.
        val hostStart = t0.timestampMs + jsRound(500.0 / frameMs) * frameMs
        val sched = Gap.schedule(params)
        // If io.audio is null, scheduled stays null and the trial is later marked
        // audio-not-scheduled.
        val scheduled = io.audio?.schedule(hostStart, sched.map { it.offsetMs to ClickAudio.Sound.Burst(it.durationMs, 0.5) }, 5.0)
        // last() throws on an empty schedule; the final burst fixes when the sounds end.
        val last = sched.last()
        val trialEnd = hostStart + last.offsetMs + last.durationMs
        // Answers open at least 250 ms after sound onset and 100 ms after the last burst ends;
        // e.g. a last burst at offset 300 lasting 50 gives trialEnd = hostStart+350 and
        // responseStart = hostStart+450.
        val responseStart = maxOf(hostStart + 250.0, trialEnd + 100.0)
        // Demo answer: "2" only for a two-event condition whose gap is at least 6 ms.
        if (DemoPlayer.enabled) DemoPlayer.hint = (DemoPlayer.Hint(
            if (params.condition != TwoEventCondition.SINGLE && (params.gapMs ?: 0.0) >= 6.0) "2" else "1", 0.95))
        // The window closes 2500 ms after onset whatever the sequence length.
        val win = io.responses.awaitResponse(responseStart, hostStart + 2500.0, listOf("1", "2"))
        val response = win.response
        val timing = TimingInfo(hostStart, scheduled?.perfMs?.first(),
            scheduled?.let { it.perfMs.last() + last.durationMs }, 0, null, false,
            scheduled?.hostSeconds ?: emptyList(), scheduled?.perfMs ?: emptyList(), null,
            win.enabledAtMs, response?.perfMs)
        // A scheduling failure is reported ahead of a missing response.
        val failure = when {
            scheduled == null -> "audio-not-scheduled"
            response == null -> "no-response"
            else -> null
        }
        val trial: TrialParams = params
        // Any value other than "2" counts as 1; no response gives null.
        val resp = OneTwoResponse(response?.let { if (it.value == "2") 2 else 1 })
        // Latency is measured from the first burst's scheduled time and is null if either part is
        // missing.
        val latency = if (response != null && scheduled != null) response.perfMs - scheduled.perfMs.first() else null
        // Practice trials also get a feedback label chosen by condition.
        return TrialOutcome(trial, resp, latency, timing, failure == null, failure,
            response?.inputMethod, win.earlyPresses,
            if (plan.isPractice) { if (params.condition == TwoEventCondition.SINGLE) "One sound" else "Two sounds" } else null)
    }
}
