/*
 * Runs one line-inspection trial. It builds a figure scene (a top bar with two legs) and one scene
 * per noise frame, turns the engine's frame plan into show calls, and hands them to the display
 * clock for frame-locked presentation. After presentation it derives a response window from the
 * measured onset and offset. Unless the trial is aborted, it waits for a left or right pad press,
 * then packages timings, dropped frames and the answer into an outcome. All scenes are built
 * before presentation, so each per-frame op only swaps a prebuilt scene.
 */
package to.raldeto.lattice.trial.runners

import android.graphics.Paint
import android.graphics.Path
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Inspect
import to.raldeto.lattice.engine.InspectMode
import to.raldeto.lattice.engine.Side
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.geometry
import to.raldeto.lattice.engine.noiseFrames
import to.raldeto.lattice.engine.frameOps
import to.raldeto.lattice.engine.plannedOnset
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.engine.practiceNote
import to.raldeto.lattice.engine.outcome
import to.raldeto.lattice.engine.inspect
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/** Line inspection: two vertical lines hang from a shared top bar, followed by
 *  noise masks; the question is which side's line is longer, left or right. */
class InspectRunner : ModeRunner {
    override val engine: EngineMode = InspectMode()
    override val background = "#202020"
    override val foreground = "#ffffff"

    override fun pads(io: TrialIO) = PadLayout.Row(
        listOf(
            PadSpec("left", "Left", "longer", "Left line longer", 22.0),
            PadSpec("right", "Right", "longer", "Right line longer", 22.0),
        )
    )

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        val stage = io.stage
        val frameMs = io.frameMs
        // The `!!` throws if the plan carries no inspect parameters, so this runner needs plans
        // made for inspect mode.
        val p = plan.params.inspect!!
        val g = Inspect.geometry(stage.g.width, stage.g.svh)
        io.responses.beginTrial()
        // Leg lengths depend on which side is longer; they are added to topY, so each leg extends
        // downward from the bar.
        val lens = g.legs(p.longer)

        // One path holds three segments: the shared bar from leftX to rightX at topY, then a leg
        // dropping from each end of the bar.
        val line = Path().apply {
            moveTo(g.leftX.toFloat(), g.topY.toFloat()); lineTo(g.rightX.toFloat(), g.topY.toFloat())
            moveTo(g.leftX.toFloat(), g.topY.toFloat()); lineTo(g.leftX.toFloat(), (g.topY + lens.left).toFloat())
            moveTo(g.rightX.toFloat(), g.topY.toFloat()); lineTo(g.rightX.toFloat(), (g.topY + lens.right).toFloat())
        }
        val ink = hex("#ffffff")
        val lineScene = stage.makeScene(true) {
            stroke(line, ink, g.lineWidth, Paint.Cap.SQUARE)
        }
        val rows = g.rows
        val maskScenes = Inspect.noiseFrames(p, g).map { bits ->
            stage.makeScene(true) {
                // Each row holds 8 bits: 4 for the left mask, then 4 for the right.
                for ((side, base) in listOf(Side.LEFT to 0, Side.RIGHT to 4)) {
                    val r = g.maskRect(side)
                    // The bitmap index i walks a 4-wide grid row by row; for example i=5 is row 1,
                    // column 1, so the right mask (base 4) reads bits[8+4+1], which is bits[13].
                    bitmap(4, rows, r.x, r.y, r.w, r.h) { i ->
                        bits[(i / 4) * 8 + base + i % 4] != 0.toByte()
                    }
                }
            }
        }
        // Keep frames run an empty action, so whatever scene was last shown stays on screen for
        // that frame.
        val ops: List<() -> Unit> = Inspect.frameOps(p).map { op ->
            when (op) {
                is Inspect.FrameOp.Figure -> ({ stage.show(lineScene) })
                is Inspect.FrameOp.Mask -> ({ stage.show(maskScenes[op.index]) })
                is Inspect.FrameOp.Keep -> ({})
            }
        }

        // The blank base scene is drawn at the next frame, and its timestamp anchors the planned
        // onset.
        val idle = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val plannedOnset = Inspect.plannedOnset(idle.timestampMs, frameMs)
        val ex = DisplayClock.present(ops, { stage.show(stage.base) }, plannedOnset, frameMs, io.isAborted)

        // This is the stamp at index exposureFrames, the frame after frames 0 to exposureFrames-1.
        // getOrNull gives null when fewer frames were recorded.
        val exposureStamp = ex.frameStamps.getOrNull(p.exposureFrames)
        if (DemoPlayer.enabled) {
            // The second hint value is 0.97 for exposures of 60 ms or more; a 50 ms exposure gives
            // 0.55.
            DemoPlayer.hint = DemoPlayer.Hint(p.longer.rawValue, if (p.exposureMs >= 60.0) 0.97 else 0.55)
        }

        val win = Inspect.responseWindow(ex.onsetMs, ex.offsetMs)
        // An aborted trial skips waiting entirely, and only the left and right pad ids are
        // accepted.
        val rt = if (io.isAborted()) noWindow() else io.responses.awaitResponse(win.enableAtMs, win.timeoutAtMs, listOf("left", "right"))

        // A null practice note leaves the outcome's note absent.
        val note = Inspect.practiceNote(plan)?.let { if (it == Side.LEFT) "Left was longer" else "Right was longer" }
        return Inspect.outcome(
            plan = plan, plannedOnsetMs = plannedOnset,
            onsetMs = ex.onsetMs, offsetMs = ex.offsetMs,
            maskOnsetMs = exposureStamp,
            framesObserved = ex.framesObserved, dropped = ex.dropped,
            enabledAtMs = rt.enabledAtMs,
            response = rt.response?.let { padAnswer(it) },
            earlyPresses = rt.earlyPresses, note = note,
        )
    }
}
