package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Hold
import to.raldeto.lattice.engine.HoldMode
import to.raldeto.lattice.engine.HoldPlacementError
import to.raldeto.lattice.engine.HoldResponse
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.XY
import to.raldeto.lattice.engine.frameOps
import to.raldeto.lattice.engine.hold
import to.raldeto.lattice.engine.holdGeometry
import to.raldeto.lattice.engine.materializeHoldParams
import to.raldeto.lattice.engine.outcome
import to.raldeto.lattice.engine.plannedOnset
import to.raldeto.lattice.engine.practiceNote
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.engine.squareGroups
import to.raldeto.lattice.engine.testColors
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/** Square Hold: memorize a squares array, a blank retention gap, then the same-different change decision. */
class HoldRunner : ModeRunner {
    override val engine: EngineMode = HoldMode()
    override val background = "#808080"
    override val foreground = "#ffffff"

    override fun pads(io: TrialIO): PadLayout = PadLayout.Row(listOf(
        PadSpec("same", "Same", null, "Same", 22.0),
        PadSpec("different", "Different", null, "Different", 22.0)
    ))

    /** One array scene; the test scene differs from the memory scene only in its colors. */
    private fun arrayScene(stage: Stage, points: List<XY>, colors: List<Int>, side: Double): Stage.Scene =
        stage.makeScene(true) { g ->
            for (group in Hold.squareGroups(points, colors, side, g.width, g.svh)) {
                val c = hex(group.color)
                for (r in group.rects) rect(r.x, r.y, r.w, r.h, c)
            }
        }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        val stage = io.stage
        val frameMs = io.frameMs
        // Plans reaching this runner must carry hold parameters, or this throws.
        val planParams = plan.params.hold!!
        // A placement failure aborts this trial only.
        val materialized = try {
            materializeHoldParams(planParams, holdGeometry(stage.g.width, stage.g.svh))
        } catch (e: HoldPlacementError) {
            trialError("hold: could not place ${planParams.n} squares")
            io.abort("aborted:error")
            // The aborted outcome carries no response and no timing, so one unplaceable array ends
            // only this trial.
            return TrialOutcome(plan.params, HoldResponse(null), null, noTiming(), false, "aborted:error", null)
        }
        val points = materialized.points
        val params = materialized.params
        // Response collection opens only after placement succeeds, so a trial aborted by placement
        // never begins collecting responses.
        io.responses.beginTrial()

        // Both scenes are built before timing starts, so presentation only switches between
        // prepared scenes.
        val memoryScene = arrayScene(stage, points, params.colors, params.sidePx)
        val testScene = arrayScene(stage, points, Hold.testColors(params), params.sidePx)
        // Each frame step becomes a draw action for DisplayClock.present.
        val ops = Hold.frameOps(params).map { when (it) {
            Hold.FrameOp.MEMORY -> { { stage.show(memoryScene) } }
            Hold.FrameOp.RETENTION -> { { stage.show(stage.base) } }
            // KEEP draws nothing, leaving the previous frame on screen for another frame.
            Hold.FrameOp.KEEP -> { { } }
        } }
        // t0 is the next rendered frame; the planned onset is derived from it.
        val t0 = DisplayClock.drawAtNextFrame { stage.show(stage.base) }.timestampMs
        val plannedOnsetMs = Hold.plannedOnset(t0, frameMs)
        // isAborted is passed as a function so presentation can check it while playing; the test
        // scene is the final draw.
        val timing = DisplayClock.present(ops, { stage.show(testScene) }, plannedOnsetMs, frameMs, io.isAborted)
        val onsetMs = timing.onsetMs
        val offsetMs = timing.offsetMs
        val displayFailure = timing.dropped
        // Timestamp of the frame at the memory-frame index, or null when there is none.
        val encodingOnsetMs = timing.frameStamps.getOrNull(params.memoryFrames)

        if (DemoPlayer.enabled) {
            // Arrays of four or fewer squares get 0.96, larger arrays 0.6.
            DemoPlayer.hint = DemoPlayer.Hint(if (params.change) "different" else "same",
                if (params.n <= 4) 0.96 else 0.6)
        }

        // The response window is anchored on the presentation offset; no response is collected once aborted.
        val window = Hold.responseWindow(offsetMs)
        val window2 = if (io.isAborted()) noWindow() else io.responses.awaitResponse(
            window.enableAtMs, window.timeoutAtMs, listOf("same", "different"))

        // Clear back to the base scene.
        DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val practiceNote = Hold.practiceNote(plan)?.let {
            // Plans without a practice note give null here.
            if (it == Hold.PracticeNote.CHANGED) "One square changed color" else "They were the same"
        }

        return Hold.outcome(plan, params, plannedOnsetMs, onsetMs, encodingOnsetMs, offsetMs,
            timing.framesObserved, displayFailure, window2.enabledAtMs,
            window2.response?.let { padAnswer(it) }, window2.earlyPresses, practiceNote)
    }
}
