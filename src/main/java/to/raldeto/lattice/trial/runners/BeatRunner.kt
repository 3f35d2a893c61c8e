package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.Beat
import to.raldeto.lattice.engine.BeatEngineMode
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.beat
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.TrialIO

/**
 * Beat Runner — schedules a click train and asks which interval deviated.
 * One pad per deviant interval, keyed by the interval number.
 */
class BeatRunner : ModeRunner {
  override val engine: EngineMode = BeatEngineMode()
  override val background = "#202020"
  override val foreground = "#ffffff"
  override val needsAudio = true

  /**
   * Each pad is keyed by its interval number as text, e.g. interval 3 gets key "3".
   */
  override fun pads(io: TrialIO): PadLayout = PadLayout.Row(
    Beat.deviantIntervals.map { PadSpec("$it", Copy.beatGapLabel(it), title = Copy.beatGapLabel(it), fontSize = 22.0) },
  )

  override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
    // The plan must carry beat parameters; the non-null assertion throws a NullPointerException
    // for any other kind.
    val params = plan.params.beat!!
    val stage = io.stage
    io.responses.beginTrial()

    // Show the base stage on the next frame; the click train starts from that frame's time.
    val frame = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
    // The clicks and the response window both start from this t0, which is computed from the shown
    // frame's timestamp and the frame duration.
    val t0 = Beat.t0(frame.timestampMs, io.frameMs)

    // Schedule the click train from t0.
    val timeline = io.audio?.scheduleClicks(t0, Beat.clickSchedule(params), 5.0)

    // Demo hint: the deviant position; confidence scales with the gap size.
    if (DemoPlayer.enabled) {
      // The hint key is the same interval-number text the pads use as keys. Gaps of 12 percent or
      // more get high confidence.
      DemoPlayer.hint = (
        DemoPlayer.Hint(
          value = "${params.deviant}",
          chance = if (params.deltaPct >= 12) 0.96 else 0.40,
        )
      )
    }

    // Response window, skipped when the round was aborted.
    val w = Beat.responseWindow(params, t0)
    // An aborted round never waits for input, so no presses are collected.
    val result = if (io.isAborted()) noWindow() else io.responses.awaitResponse(w.enableAtMs, w.timeoutAtMs, Beat.padValues)

    // Assemble the outcome with the audio timing and the reveal text.
    return Beat.outcome(plan, t0, timeline?.forEngine(), result.response?.let { padAnswer(it) }, result.enabledAtMs, result.earlyPresses,
      note = Copy.beatReveal(params.deviant))
  }
}
